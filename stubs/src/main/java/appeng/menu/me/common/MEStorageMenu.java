// Stand-in for AE2's appeng.menu.me.common.MEStorageMenu: a menu showing a terminal host's storage (its grid's, for a
// part) and what the grid can craft. After each broadcastChanges that finds the entries changed, the server sends them
// all (a serial per key, the stored amount, whether it is craftable) to the client copy's repo. A click on an entry,
// sent from the client by its serial (-1 for none), reaches handleNetworkInteraction on the server. A menu bound to the
// player's inventory shows its slots.
package appeng.menu.me.common;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ILinkStatus;
import appeng.api.storage.ITerminalHost;
import appeng.api.storage.MEStorage;
import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;
import appeng.menu.me.crafting.CraftAmountMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public class MEStorageMenu extends AEBaseMenu {
    private final ITerminalHost host;
    private @Nullable IClientRepo clientRepo;
    private final Map<AEKey, Long> serials = new HashMap<>();
    private List<List<Object>> sent = List.of();

    public MEStorageMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host) {
        this(menuType, id, playerInventory, host, true);
    }

    public MEStorageMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host, boolean bindInventory) {
        super(menuType, id, playerInventory, host);
        this.host = host;
        if (bindInventory) createPlayerInventorySlots(playerInventory);
        registerClientAction("interact", Interaction.class, click -> handleInteraction(click.serial(), click.action()));
    }

    public ITerminalHost getHost() {
        return host;
    }

    public @Nullable IGridNode getGridNode() {
        return host.getGridNode();
    }

    public ILinkStatus getLinkStatus() {
        return host.getLinkStatus();
    }

    /** AE2 hides keys its view cells filter out; the stand-in has no view cells, so every key shows. */
    public boolean isKeyVisible(AEKey key) {
        return true;
    }

    public boolean canInteractWithGrid() {
        IGridNode node = getGridNode();
        return node != null && node.isActive();
    }

    /** The view cells filtering the list; the stand-in has no view cell slots. */
    public List<ItemStack> getViewCells() {
        return List.of();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (!isServerSide()) return;
        List<GridInventoryEntry> entries = gridEntries();
        List<List<Object>> rows = entries.stream().map(e -> List.<Object>of(e.getSerial(), e.getStoredAmount(), e.isCraftable())).toList();
        if (rows.equals(sent)) return;
        sent = rows;
        NetworkRegistry.runOnOtherSide(getPlayer(), () -> {
            if (NetworkRegistry.counterpart(getPlayer(), this) instanceof MEStorageMenu client && client.clientRepo != null) {
                client.clientRepo.handleUpdate(true, entries);
            }
        });
    }

    private List<GridInventoryEntry> gridEntries() {
        List<GridInventoryEntry> entries = new ArrayList<>();
        MEStorage storage = host.getInventory();
        if (storage == null) return entries;
        var stored = storage.getAvailableStacks();
        IGridNode node = getGridNode();
        Set<AEKey> craftable = node != null && node.isActive() ? node.getGrid().getCraftingService().getCraftables(key -> true) : Set.of();
        Set<AEKey> keys = new LinkedHashSet<>(stored.keySet());
        keys.addAll(craftable);
        for (AEKey key : keys) {
            long amount = stored.get(key);
            // The stand-in grid has no sources of requestable amounts.
            if (amount > 0 || craftable.contains(key)) {
                entries.add(new GridInventoryEntry(serials.computeIfAbsent(key, k -> (long) serials.size()), key, amount, 0, craftable.contains(key)));
            }
        }
        return entries;
    }

    /** A click on the entry with this serial (-1: on no entry); from the client it is run on the server's copy. */
    public void handleInteraction(long serial, InventoryAction action) {
        if (isClientSide()) {
            sendClientAction("interact", new Interaction(serial, action));
            return;
        }
        AEKey key = serials.entrySet().stream().filter(e -> e.getValue() == serial).map(Map.Entry::getKey).findFirst().orElse(null);
        if (serial == -1 || key != null) handleNetworkInteraction((ServerPlayer) getPlayer(), key, action);
    }

    public @Nullable IClientRepo getClientRepo() {
        return clientRepo;
    }

    public void setClientRepo(@Nullable IClientRepo clientRepo) {
        this.clientRepo = clientRepo;
    }

    /**
     * A click on an entry (or on the list with a carried stack when {@code clickedKey} is null): a pickup takes up
     * to a stack of the key into the player's inventory, a set-down puts the carried stack into the storage, and an
     * auto-craft click on a key the grid can craft opens the craft amount menu for it.
     */
    protected void handleNetworkInteraction(ServerPlayer player, @Nullable AEKey clickedKey, InventoryAction action) {
        IGridNode node = getGridNode();
        if (action == InventoryAction.AUTO_CRAFT) {
            if (clickedKey != null && getLocator() != null && node != null && node.isActive()
                    && node.getGrid().getCraftingService().isCraftable(clickedKey)) {
                CraftAmountMenu.open(player, getLocator(), clickedKey, 1);
            }
            return;
        }
        MEStorage storage = host.getInventory();
        if (storage == null) return;
        ItemStack carried = getCarried();
        if (clickedKey == null || !carried.isEmpty()) {
            AEItemKey what = AEItemKey.of(carried);
            if (what == null) return;
            long amount = action == InventoryAction.SPLIT_OR_PLACE_SINGLE ? 1 : carried.getCount();
            long inserted = storage.insert(what, amount, Actionable.MODULATE, getActionSource());
            carried.shrink((int) inserted);
            return;
        }
        if (!(clickedKey instanceof AEItemKey item)) return;
        long wanted = action == InventoryAction.SPLIT_OR_PLACE_SINGLE ? Math.max(1, item.getMaxStackSize() / 2) : item.getMaxStackSize();
        long extracted = storage.extract(item, wanted, Actionable.MODULATE, getActionSource());
        if (extracted > 0) setCarried(item.toStack((int) extracted));
    }

    private record Interaction(long serial, InventoryAction action) {
    }
}

// Stand-in for AE2's appeng.menu.me.common.MEStorageMenu: a menu showing the storage of a terminal host's grid. The
// server hands a player's clicks on entries to handleNetworkInteraction; the client keeps its entries in a repo.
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

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class MEStorageMenu extends AEBaseMenu {
    private final ITerminalHost host;
    private @Nullable IClientRepo clientRepo;

    public MEStorageMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host) {
        this(menuType, id, playerInventory, host, true);
    }

    public MEStorageMenu(MenuType<?> menuType, int id, Inventory playerInventory, ITerminalHost host, boolean bindInventory) {
        super(menuType, id, playerInventory, host);
        this.host = host;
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

    public @Nullable IClientRepo getClientRepo() {
        return clientRepo;
    }

    public void setClientRepo(@Nullable IClientRepo clientRepo) {
        this.clientRepo = clientRepo;
    }

    /**
     * A click on an entry (or on the list with a carried stack when {@code clickedKey} is null): a pickup takes up
     * to a stack of the key into the player's inventory, a set-down puts the carried stack into the network, and an
     * auto-craft click on a key the grid can craft opens the craft amount menu for it.
     */
    protected void handleNetworkInteraction(ServerPlayer player, @Nullable AEKey clickedKey, InventoryAction action) {
        IGridNode node = getGridNode();
        if (node == null || !node.isActive()) return;
        if (action == InventoryAction.AUTO_CRAFT) {
            if (clickedKey != null && getLocator() != null && node.getGrid().getCraftingService().isCraftable(clickedKey)) {
                CraftAmountMenu.open(player, getLocator(), clickedKey, 1);
            }
            return;
        }
        MEStorage storage = node.getGrid().getStorageService().getInventory();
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
}

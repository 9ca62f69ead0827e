/*
 * Menu for a pattern transmitter block entity. Through GuiSync fields it shares priority, pause
 * state, edit permission, status text and a page of three order lines. It shows 18 filter config
 * slots plus the player inventory. Client buttons send named actions; on the server, priority,
 * pause, retry and cancel run only for authorized players, while paging is always allowed and
 * clamped. broadcastChanges refreshes the synced fields from the transmitter before the base class
 * sends them, and the click, quick-move, inventory-action and filter overrides stop unauthorized
 * players from editing the filter slots.
 */
package git.chexson.chexsonsaeutils.menu.patterntransmitter;

import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.FakeSlot;

import git.chexson.chexsonsaeutils.blockentity.patterntransmitter.PatternTransmitterBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class PatternTransmitterMenu extends AEBaseMenu {
    public static final MenuType<PatternTransmitterMenu> TYPE = MenuTypeBuilder.create(PatternTransmitterMenu::new, PatternTransmitterBlockEntity.class)
            .buildUnregistered(ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "pattern_transmitter"));
    private final PatternTransmitterBlockEntity host;
    @GuiSync(30)
    public int priority;
    @GuiSync(31)
    public boolean paused;
    @GuiSync(32)
    public boolean editable;
    @GuiSync(33)
    public String status = "";
    @GuiSync(34)
    public String orders = "";
    @GuiSync(35)
    public int page;
    @GuiSync(36)
    public int pages;

    public PatternTransmitterMenu(int id, Inventory inventory, PatternTransmitterBlockEntity host) {
        super(TYPE, id, inventory, host);
        this.host = host;
        // Each handler rechecks authorized() when it runs, so a client cannot change settings
        // without permission even if it sends the action.
        registerClientAction("priority", Integer.class, value -> { if (authorized()) host.transmitter().priority(value); });
        // Pause toggles the current state, so the action carries no value.
        registerClientAction("pause", () -> { if (authorized()) host.transmitter().pause(!host.transmitter().paused()); });
        registerClientAction("retry", () -> { if (authorized()) host.transmitter().retry(); });
        registerClientAction("cancel", () -> { if (authorized()) host.transmitter().cancel(); });
        // Clamps to the range 0 to pages-1: with 4 pages, a request for 9 gives 3 and a request
        // for -2 gives 0.
        registerClientAction("page", Integer.class, value -> page = Math.max(0, Math.min(value, Math.max(0, pages - 1))));
        // The permission checks below treat slot indexes below 18 as these filter slots.
        for (int i = 0; i < 18; i++) {
            FakeSlot slot = new FakeSlot(host.transmitter().filter().createMenuWrapper(), i);
            addSlot(slot, SlotSemantics.CONFIG);
        }
        createPlayerInventorySlots(inventory);
    }

    /**
     * Requires the menu to still be valid and the host to allow this player to configure it.
     */
    private boolean authorized() { return stillValid(getPlayer()) && host.canConfigure(getPlayer()); }
    /**
     * 64 is a squared distance, so the player must be within 8 blocks of the block's centre.
     */
    @Override public boolean stillValid(Player player) { return !host.isRemoved() && player.distanceToSqr(host.getBlockPos().getCenter()) < 64; }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            priority = host.transmitter().priority();
            paused = host.transmitter().paused();
            editable = authorized();
            status = host.transmitter().status();
            var lines = host.transmitter().orderLines();
            // Ceiling division by three with a minimum of one page: 7 lines give (7 + 2) / 3 = 3
            // pages, and 0 lines give 1.
            pages = Math.max(1, (lines.size() + 2) / 3);
            // Pulls the page back into range when the order list shrinks.
            page = Math.min(page, pages - 1);
            // The sublist bounds are clamped to the list size; for example, page 2 of 7 lines
            // shows only the line at index 6.
            orders = String.join("\n", lines.subList(Math.min(lines.size(), page * 3), Math.min(lines.size(), (page + 1) * 3)));
        }
        super.broadcastChanges();
    }

    public void action(String action) { sendClientAction(action); }
    public void setPriority(int value) { sendClientAction("priority", value); }
    public void setPage(int value) { sendClientAction("page", value); }

    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // On the server, unauthorized players cannot click filter slots and cannot quick-move or
        // quick-craft anywhere, while other clicks in their own inventory still pass.
        if (!isClientSide() && !authorized() && ((slot >= 0 && slot < 18) || type == ClickType.QUICK_MOVE || type == ClickType.QUICK_CRAFT))
            return;
        super.clicked(slot, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Quick-move is refused outright on the server for unauthorized players.
        if (!isClientSide() && !authorized()) return ItemStack.EMPTY;
        return super.quickMoveStack(player, slot);
    }

    @Override
    public void doAction(ServerPlayer player, InventoryAction action, int slot, long id) {
        // MOVE_REGION is blocked for unauthorized players whatever the slot; any slot index below
        // 18, including negative ones, is also blocked.
        if (!authorized() && (slot < 18 || action == InventoryAction.MOVE_REGION)) return;
        super.doAction(player, action, slot, id);
    }

    @Override
    public void setFilter(int slot, ItemStack stack) {
        // Filter changes to the 18 config slots are dropped on the server unless the player is
        // authorized.
        if (slot < 18 && !isClientSide() && !authorized()) return;
        super.setFilter(slot, stack);
    }
}

// Stand-in for AE2's appeng.client.gui.me.common.MEStorageScreen: a terminal's screen. Its repo is the menu's client
// repo; init lays repo slots in 18 px cells over the style document's "grid"; a slot shows its entry's amount ("+" for
// a craftable key with none stored) and a tooltip with the stored amount; a click on a slot is handed to
// handleGridInventoryEntryMouseClick, which has the server's menu take or put stacks (or, for a craftable key with none
// stored, open the craft amount menu); the wheel scrolls the list. The
// sort order, direction and display mode (AE2 keeps them in the terminal's settings) cycle on left-toolbar buttons.
package appeng.client.gui.me.common;

import appeng.api.client.AEKeyRendering;
import appeng.api.config.SortDir;
import appeng.api.config.SortOrder;
import appeng.api.config.ViewItems;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.AEKeyTypes;
import appeng.api.stacks.AmountFormat;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.AEConfig;
import appeng.core.localization.ButtonToolTips;
import appeng.helpers.InventoryAction;
import appeng.menu.me.common.GridInventoryEntry;
import appeng.menu.me.common.MEStorageMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class MEStorageScreen<C extends MEStorageMenu> extends AEBaseScreen<C> implements ISortSource {
    private static final int SLOT_SIZE = 18;
    protected final Repo repo;
    protected final AEConfig config = AEConfig.instance();
    private SortOrder sortBy = SortOrder.NAME;
    private SortDir sortDir = SortDir.ASCENDING;
    private ViewItems sortDisplay = ViewItems.ALL;
    private int scroll;
    private int rows;

    public MEStorageScreen(C menu, Inventory playerInventory, Component title, ScreenStyle style) {
        super(menu, playerInventory, title, style);
        this.repo = new Repo(() -> scroll, this);
        menu.setClientRepo(repo);
        settingButton(() -> sortBy, () -> sortBy = cycle(sortBy));
        settingButton(() -> sortDir, () -> sortDir = cycle(sortDir));
        settingButton(() -> sortDisplay, () -> sortDisplay = cycle(sortDisplay));
    }

    private void settingButton(Supplier<Enum<?>> setting, Runnable next) {
        addToLeftToolbar(new AE2Button(0, 0, 16, 16, Component.literal(setting.get().name()), button -> {
            next.run();
            button.setMessage(Component.literal(setting.get().name()));
            repo.updateView();
        }));
    }

    private static <E extends Enum<E>> E cycle(E value) {
        E[] values = value.getDeclaringClass().getEnumConstants();
        return values[(value.ordinal() + 1) % values.length];
    }

    @Override
    protected void init() {
        super.init();
        Rect2i grid = style.getWidget("grid").resolve(new Rect2i(0, 0, imageWidth, imageHeight));
        repo.setRowSize(grid.getWidth() / SLOT_SIZE);
        rows = grid.getHeight() / SLOT_SIZE;
        menu.slots.removeIf(slot -> slot instanceof RepoSlot);
        for (int i = 0; i < rows * repo.getRowSize(); i++) {
            RepoSlot slot = new RepoSlot(repo, i, grid.getX() + i % repo.getRowSize() * SLOT_SIZE + 1,
                    grid.getY() + i / repo.getRowSize() * SLOT_SIZE + 1);
            slot.index = menu.slots.size();
            menu.slots.add(slot);
        }
        repo.updateView();
    }

    @Override
    public SortOrder getSortBy() {
        return sortBy;
    }

    @Override
    public SortDir getSortDir() {
        return sortDir;
    }

    @Override
    public ViewItems getSortDisplay() {
        return sortDisplay;
    }

    @Override
    public Set<AEKeyType> getSortKeyTypes() {
        return AEKeyTypes.getAll();
    }

    public boolean isViewOnlyCraftable() {
        return sortDisplay == ViewItems.CRAFTABLE;
    }

    /** The keys the view cells let through; the stand-ins have no view cell items, so no cells partition the list. */
    protected @Nullable Set<AEKey> createPartitionList(List<ItemStack> viewCells) {
        return null;
    }

    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        if (slot instanceof RepoSlot repoSlot) {
            GridInventoryEntry entry = repoSlot.getEntry();
            if (entry == null) return;
            AEKeyRendering.drawInGui(minecraft, graphics, slot.x, slot.y, entry.getWhat());
            StackSizeRenderer.renderSizeLabel(graphics, font, slot.x, slot.y, entry.getStoredAmount() > 0
                    ? entry.getWhat().formatAmount(entry.getStoredAmount(), AmountFormat.SLOT) : entry.isCraftable() ? "+" : "");
            return;
        }
        super.renderSlot(graphics, slot);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (hoveredSlot instanceof RepoSlot repoSlot && repoSlot.getEntry() != null) {
            renderGridInventoryEntryTooltip(graphics, repoSlot.getEntry(), mouseX, mouseY);
            return;
        }
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    protected void renderGridInventoryEntryTooltip(GuiGraphics graphics, GridInventoryEntry entry, int x, int y) {
        List<Component> lines = new ArrayList<>(AEKeyRendering.getTooltip(entry.getWhat()));
        lines.add(ButtonToolTips.StoredAmount.text(entry.getWhat().formatAmount(entry.getStoredAmount(), AmountFormat.FULL)));
        if (entry.isCraftable()) lines.add(ButtonToolTips.Craftable.text());
        graphics.renderComponentTooltip(font, lines, x, y);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (!(slot instanceof RepoSlot repoSlot)) {
            super.slotClicked(slot, slotId, mouseButton, type);
        } else if (type == ClickType.PICKUP && mouseButton <= 1) {
            GridInventoryEntry entry = repoSlot.getEntry();
            // A craftable entry with nothing stored asks for a craft instead.
            handleGridInventoryEntryMouseClick(entry, entry != null && entry.isCraftable() && entry.getStoredAmount() <= 0
                    ? InventoryAction.AUTO_CRAFT
                    : mouseButton == 1 ? InventoryAction.SPLIT_OR_PLACE_SINGLE : InventoryAction.PICKUP_OR_SET_DOWN);
        }
    }

    /** A click on an entry, or with no entry (null) on an empty slot, to put the carried stack in. */
    protected void handleGridInventoryEntryMouseClick(@Nullable GridInventoryEntry entry, InventoryAction action) {
        menu.handleInteraction(entry == null ? -1 : entry.getSerial(), action);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int listRows = (repo.size() + repo.getRowSize() - 1) / repo.getRowSize();
        scroll = Math.max(0, Math.min(listRows - rows, scroll - (int) Math.signum(scrollY)));
        return true;
    }
}

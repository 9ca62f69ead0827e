/*
 * Client screen for a crafting terminal that shows exact stored amounts next to the standard grid
 * view. init replaces each repo slot with a slot that reads its entry through an amount-sorted
 * map, then asks the menu for a snapshot. updateBeforeRender rebuilds the exact-entry map, prunes
 * the label caches and recomputes the sorted order only when something has changed: the view
 * revision, the native entries, the search text, the sort settings or the view cells. Slot
 * rendering, tooltips, clicks, tooltip scrolling and Ctrl+C all look up the exact entry by key in
 * that shared map.
 */
package git.chexson.chexsonsaeutils.client.gui.terminal;

import appeng.api.client.AEKeyRendering;
import appeng.api.config.SortDir;
import appeng.api.config.SortOrder;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AmountFormat;
import appeng.client.gui.me.common.PinnedKeys;
import appeng.client.gui.me.common.Repo;
import appeng.client.gui.me.common.RepoSlot;
import appeng.client.gui.me.common.StackSizeRenderer;
import appeng.client.gui.me.items.CraftingTermScreen;
import appeng.client.gui.style.StyleManager;
import appeng.core.localization.ButtonToolTips;
import appeng.helpers.InventoryAction;
import appeng.menu.me.common.GridInventoryEntry;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;
import git.chexson.chexsonsaeutils.terminal.display.TerminalAmountComparison;
import git.chexson.chexsonsaeutils.terminal.display.TerminalAmountFormatter;
import git.chexson.chexsonsaeutils.terminal.display.TerminalAmountFormatterImpl;
import git.chexson.chexsonsaeutils.terminal.display.TerminalTooltipLines;
import git.chexson.chexsonsaeutils.terminal.display.TerminalTooltipLinesImpl;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

public final class BigIntCraftingTerminalScreen extends CraftingTermScreen<BigIntCraftingTerminalMenu> {
    private final TerminalAmountFormatter formatter = new TerminalAmountFormatterImpl();
    /**
     * Repo whose scroll position is always 0, so it lays out the whole filtered list from the top;
     * it is used only to learn the native order before amount sorting.
     */
    private final Repo unscrolled = new Repo(() -> 0, this);
    /**
     * Entries of the menu's view keyed by AE key; it is refilled whenever updateBeforeRender
     * detects a change.
     */
    private final Map<AEKey, TerminalEntry> exact = new HashMap<>();
    /**
     * Maps the key shown at a non-pinned position in native order to the entry that should be
     * drawn there instead; it stays empty unless sorting is by amount on an active view.
     */
    private final Map<AEKey, GridInventoryEntry> ordered = new HashMap<>();
    private final Map<TerminalEntry, String> labels = new HashMap<>();
    private final TerminalTooltipLines tooltipLines = new TerminalTooltipLinesImpl();
    /**
     * Wrapped full-amount tooltip lines per entry; they depend on screen width, so init clears
     * them.
     */
    private final Map<TerminalEntry, List<String>> fullLabels = new HashMap<>();
    private AEKey tooltipKey;
    private int tooltipOffset;
    private int tooltipRows;
    /**
     * While tooltipMaximum is 0, mouseScrolled leaves the wheel to the normal scroll behaviour.
     */
    private int tooltipMaximum;
    /**
     * Snapshot of the inputs from the last rebuild; lastRevision starts at -1 so the first update
     * always rebuilds.
     */
    private Set<GridInventoryEntry> lastNative = Set.of();
    private String lastSearch;
    private Object lastSettings;
    private List<ItemStack> lastCells = List.of();
    private long lastRevision = -1;

    public BigIntCraftingTerminalScreen(BigIntCraftingTerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, StyleManager.loadStyleDoc("/screens/bigint_crafting_terminal.json"));
    }

    @Override
    public void init() {
        // super.init recreates the slots, so the replacement below must come after it.
        super.init();
        fullLabels.clear();
        tooltipKey = null;
        tooltipOffset = 0;
        tooltipMaximum = 0;
        for (int i = 0; i < menu.slots.size(); ++i) {
            Slot slot = menu.slots.get(i);
            if (slot instanceof RepoSlot original) {
                // Same view index and position, so only the entry lookup changes.
                menu.slots.set(i, new ExactRepoSlot(original.getRepoViewIndex(), slot.x, slot.y));
            }
        }
        menu.requestSnapshot();
    }
    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // Shift is part of the settings, so pressing or releasing it forces a rebuild.
        List<Object> settings = List.of(getSortBy(), getSortDir(), getSortDisplay(), Set.copyOf(getSortKeyTypes()),
                Set.copyOf(PinnedKeys.getPinnedKeys()), hasShiftDown());
        Set<GridInventoryEntry> nativeEntries = Set.copyOf(repo.getAllEntries());
        List<ItemStack> cells = menu.getViewCells();
        boolean sameCells = cells.size() == lastCells.size();
        for (int i = 0; sameCells && i < cells.size(); ++i)
            sameCells = ItemStack.matches(cells.get(i), lastCells.get(i));
        if (lastRevision == menu.view().revision() && nativeEntries.equals(lastNative)
                && Objects.equals(lastSearch, repo.getSearchString())
                && settings.equals(lastSettings) && sameCells)
            return;
        lastRevision = menu.view().revision();
        lastNative = nativeEntries;
        lastSearch = repo.getSearchString();
        lastSettings = settings;
        // Copies are stored so that later changes to the live stacks cannot hide a difference in
        // the comparison.
        lastCells = cells.stream().map(ItemStack::copy).toList();
        exact.clear();
        menu.view().entries().forEach(e -> exact.put(e.key(), e));
        // Cached labels are dropped for entries no longer in the view; an entry whose amount
        // changed compares as a different key and is relabelled.
        labels.keySet().retainAll(menu.view().entries());
        fullLabels.keySet().retainAll(menu.view().entries());
        // With any other sort order, or an inactive view, slots show their native entries.
        if (getSortBy() != SortOrder.AMOUNT || !menu.view().active()) {
            ordered.clear();
            return;
        }
        unscrolled.setRowSize(repo.getRowSize());
        unscrolled.setSearchString(repo.getSearchString());
        unscrolled.setPartitionList(createPartitionList(cells));
        unscrolled.handleUpdate(true, new ArrayList<>(repo.getAllEntries()));
        ArrayList<GridInventoryEntry> normal = new ArrayList<>();
        int pinned = unscrolled.getPinnedEntries().size();
        // When a pinned row exists it fills the first row, so normal entries start one row in. For
        // example, with row size 9, 2 pinned entries and size 12, the loop reads indices 9 through
        // 18.
        int start = unscrolled.hasPinnedRow() ? unscrolled.getRowSize() : 0;
        for (int i = 0; i < unscrolled.size() - pinned; i++) {
            normal.add(unscrolled.get(start + i));
        }
        // While shift is held, keep the current order and only refresh the entries in place
        if (hasShiftDown() && !ordered.isEmpty()) {
            HashMap<AEKey, GridInventoryEntry> byKey = new HashMap<>();
            nativeEntries.forEach(e -> byKey.put(e.getWhat(), e));
            // A key missing from the native entries keeps its slot as a zero-amount, non-craftable
            // placeholder with the old serial, so positions do not shift under the cursor.
            ordered.replaceAll((key, entry) -> byKey.getOrDefault(entry.getWhat(),
                    new GridInventoryEntry(entry.getSerial(), entry.getWhat(), 0, 0, false)));
            return;
        }
        ArrayList<GridInventoryEntry> sorted = new ArrayList<>(normal);
        // Compares using the exact entries, which may be null for a key, together with the native
        // entries.
        Comparator<GridInventoryEntry> comparator = (a, b) -> TerminalAmountComparison.compare(
                exact.get(a.getWhat()), a, exact.get(b.getWhat()), b);
        if (getSortDir() == SortDir.DESCENDING)
            comparator = comparator.reversed();
        sorted.sort(comparator);
        ordered.clear();
        // Position i in native order now shows the i-th sorted entry. If native order is A,B,C and
        // sorted order is C,A,B, the slot that would show A shows C.
        for (int i = 0; i < normal.size(); ++i)
            ordered.put(normal.get(i).getWhat(), sorted.get(i));
    }

    private final class ExactRepoSlot extends RepoSlot {
        private ExactRepoSlot(int index, int x, int y) {
            super(repo, index, x, y);
        }

        @Override
        public GridInventoryEntry getEntry() {
            GridInventoryEntry entry = super.getEntry();
            // Pinned entries, and keys that have no sorted mapping, keep the native entry.
            return entry == null || PinnedKeys.isPinned(entry.getWhat())
                    ? entry
                    : ordered.getOrDefault(entry.getWhat(), entry);
        }
    }

    @Override
    protected void handleGridInventoryEntryMouseClick(GridInventoryEntry entry, InventoryAction action) {
        // The click goes by the id of the exact entry for the clicked key; -1 is a click on no entry.
        TerminalEntry precision = entry == null ? null : exact.get(entry.getWhat());
        // A click on an entry whose key has no exact entry is ignored.
        if (entry == null || precision != null) menu.interact(precision == null ? -1 : precision.id(), action);
    }

    @Override
    public void renderSlot(GuiGraphics graphics, Slot slot) {
        if (slot instanceof RepoSlot virtual) {
            GridInventoryEntry entry = virtual.getEntry();
            // Nothing is drawn while the terminal is not connected.
            if (entry == null || !menu.getLinkStatus().connected()) {
                return;
            }
            TerminalEntry precision = exact.get(entry.getWhat());
            try {
                AEKeyRendering.drawInGui(minecraft, graphics, slot.x, slot.y, entry.getWhat());
            } catch (RuntimeException failure) {
                LogUtils.getLogger().warn("精确终端无法渲染键 {}", entry.getWhat(), failure);
                return;
            }
            // A craftable entry with no stock, or any craftable entry in view-only-craftable mode,
            // shows only "+".
            if (entry.isCraftable() && (isViewOnlyCraftable() || entry.getStoredAmount() <= 0)) {
                StackSizeRenderer.renderSizeLabel(graphics, font, slot.x, slot.y, "+");
                return;
            }
            // A bare "?" means no exact data yet; a trailing "?" marks an amount that is still
            // unverified.
            String label = precision == null || !menu.view().active()
                    ? "?"
                    : labels.computeIfAbsent(precision, e -> formatter.compact(e.key(), e.amount())
                            + (e.unverified() == null ? "" : "?"));
            // Caps the scale at the font-size setting and shrinks the label to fit 17 pixels. For
            // example, a 34-pixel label gets scale 0.5.
            float scale = Math.min(config.isUseLargeFonts() ? 0.85f : 0.666f, 17f / Math.max(1, font.width(label)));
            graphics.pose().pushPose();
            // The origin is set to the slot's bottom-right corner at depth 200, above the item.
            // Drawing at negative width and line height right-aligns the text to that corner.
            graphics.pose().translate(slot.x + 17, slot.y + 17, 200);
            graphics.pose().scale(scale, scale, 1);
            graphics.drawString(font, label, -font.width(label), -font.lineHeight, 0xFFFFFF, true);
            graphics.pose().popPose();
            if (entry.isCraftable()) {
                StackSizeRenderer.renderSizeLabel(graphics, font, slot.x - 11, slot.y - 11, "+", false);
            }
            return;
        }
        super.renderSlot(graphics, slot);
    }

    protected void renderGridInventoryEntryTooltip(GuiGraphics graphics, GridInventoryEntry entry, int x, int y) {
        ArrayList<Component> lines = new ArrayList<>(AEKeyRendering.getTooltip(entry.getWhat()));
        TerminalEntry precision = exact.get(entry.getWhat());
        // Hovering a different key restarts the tooltip at its first line.
        if (!entry.getWhat().equals(tooltipKey)) {
            tooltipKey = entry.getWhat();
            tooltipOffset = 0;
        }
        // Reset on every render, so a loading or failed tooltip never captures the wheel.
        tooltipMaximum = 0;
        if (precision == null || !menu.view().active()) {
            // Revision 0 means no snapshot has arrived yet; a later revision without data means
            // the read failed.
            lines.add(Component.translatable(menu.view().revision() == 0
                    ? "gui.chexsonsaeutils.bigint.loading"
                    : "gui.chexsonsaeutils.bigint.read_failed"));
        } else {
            List<String> quantity = fullLabels.computeIfAbsent(precision,
                    e -> tooltipLines.wrap(ButtonToolTips.StoredAmount
                            .text(formatter.full(e.key(), e.amount())).getString(), Math.max(64, Math.min(420,
                            width - 24)), font::width));
            // Rows left on screen after the lines already added, with 5 reserved for the trailing
            // lines. With height 240, line height 9 and 3 lines, that is 216/9 − 3 − 5 = 16 rows.
            tooltipRows = Math.max(1, (height - 24) / font.lineHeight - lines.size() - 5);
            tooltipMaximum = Math.max(0, quantity.size() - tooltipRows);
            // Clamped again because the screen size or the amount may have changed since the last
            // scroll.
            tooltipOffset = Math.min(tooltipOffset, tooltipMaximum);
            int end = Math.min(quantity.size(), tooltipOffset + tooltipRows);
            for (int i = tooltipOffset; i < end; ++i) {
                lines.add(Component.literal(quantity.get(i)));
            }
            if (tooltipMaximum > 0) {
                // Shows the 1-based range of visible rows and the total row count.
                lines.add(Component.translatable("gui.chexsonsaeutils.bigint.tooltip_scroll",
                        tooltipOffset + 1, end, quantity.size()));
            }
            if (precision.unverified() != null) {
                lines.add(Component.translatable("gui.chexsonsaeutils.bigint.unverified", precision.unverified()));
            }
            lines.add(Component.translatable("gui.chexsonsaeutils.bigint.detail_hint"));
        }
        if (entry.getRequestableAmount() > 0) {
            lines.add(ButtonToolTips.RequestableAmount.text(
                    entry.getWhat().formatAmount(entry.getRequestableAmount(), AmountFormat.FULL)));
        }
        if (entry.isCraftable() && !isViewOnlyCraftable() && entry.getStoredAmount() > 0) {
            lines.add(ButtonToolTips.Craftable.text());
        }
        if (minecraft.options.advancedItemTooltips) {
            lines.add(ButtonToolTips.Serial.text(entry.getSerial()));
        }
        if (entry.getWhat() instanceof AEItemKey item) {
            ItemStack stack = item.getReadOnlyStack();
            graphics.renderTooltip(font, lines, stack.getTooltipImage(), stack, x, y);
        } else {
            graphics.renderComponentTooltip(font, lines, x, y);
        }
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        // The wheel is taken only when shift is not held, nothing is carried, the tooltip can
        // scroll and the pointer is over the 16×16 slot.
        if (!hasShiftDown() && menu.getCarried().isEmpty() && dy != 0 && tooltipMaximum > 0
                && hoveredSlot instanceof RepoSlot virtual && isHovering(virtual.x, virtual.y, 16, 16, x, y)) {
            GridInventoryEntry entry = virtual.getEntry();
            if (entry != null && entry.getWhat().equals(tooltipKey)) {
                // Steps a third of the visible rows, at least 1, and wheel-up lowers the offset.
                // With 16 rows, each notch moves 5.
                tooltipOffset = Math.max(0, Math.min(tooltipMaximum, tooltipOffset
                        - (int) Math.signum(dy) * Math.max(1, tooltipRows / 3)));
                return true;
            }
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Ctrl+C over a repo slot copies the exact amount, or "∞" for an unbounded one, when the
        // view is active.
        if (hasControlDown() && key == GLFW.GLFW_KEY_C && hoveredSlot instanceof RepoSlot virtual) {
            GridInventoryEntry entry = virtual.getEntry();
            TerminalEntry precision = entry == null ? null : exact.get(entry.getWhat());
            if (precision != null && menu.view().active()) {
                minecraft.keyboardHandler.setClipboard(precision.amount().unbounded()
                        ? "∞" : precision.amount().value().toString());
                return true;
            }
        }
        return super.keyPressed(key, scan, modifiers);
    }
}

/*
 * Base screen for a scrollable grid of pattern slots that mirrors a client-side matrix view. Each
 * frame, updateBeforeRender takes the view and reruns the search. It rebuilds the row list when
 * the slot count or change counter moves, then recreates client-side slots for the visible rows.
 * It also asks the menu link for real stacks of visible cells that only have display stacks.
 * Rendering draws pattern outputs, search overlays and empty-band art, and clicks become inventory
 * action packets addressed by global slot.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.AETextField;
import appeng.client.gui.widgets.Scrollbar;
import appeng.core.AppEng;
import appeng.core.network.serverbound.InventoryActionPacket;
import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;

import com.mojang.blaze3d.platform.InputConstants;

import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixInteraction;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixMenuLink;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public abstract class GuiAssemblerMatrix<T extends AEBaseMenu> extends AEBaseScreen<T> {

    private static final int ROW_HEIGHT = 18;
    private static final int SLOT_SIZE = 18;
    private static final int SCROLL_STEP = 2;
    /**
     * Number of row bands baked into the background; bands below the listed rows are covered with
     * empty-row art.
     */
    private static final int BAKED_BANDS = 4;
    /**
     * Source rectangles in the matrix texture: the first empty band is 16 px tall, and later ones
     * are 18 px tall and drawn 2 px higher.
     */
    private static final Rect2i EMPTY_ROW1 = new Rect2i(0, 203, 160, 16);
    private static final Rect2i EMPTY_ROW2 = new Rect2i(0, 219, 160, 18);
    /**
     * ARGB overlays, used only while a query is typed: translucent green over matched cells and
     * translucent black over the rest.
     */
    private static final int SEARCH_MATCH_FILL = 0x8A00FF00;
    private static final int SEARCH_DIM = 0x6A000000;
    private static final ResourceLocation MATRIX_TEXTURE =
            AppEng.makeId("textures/guis/assembler_matrix.png");

    private final PatternMatrixMenuLink link;

    private final int columns;
    private final int visibleRows;
    private final int matrixLeft;
    private final int matrixTop;

    private final ArrayList<PatternRow> rows = new ArrayList<>();
    private final List<AssemblerMatrixSlot> cells = new ArrayList<>();
    /**
     * Scratch buffer holding one screen of cells, reused each frame to collect slots that still
     * need real stacks.
     */
    private final int[] pendingSlots;
    private final Scrollbar scrollbar;
    private final AETextField searchField;
    private final PatternSearchButton searchModeButton;
    private final PatternMatrixClientSearch clientSearch;
    /**
     * listedView, listedTotalSlots and listedChangeCount record what the row list was built from;
     * -1 forces a rebuild on the next frame.
     */
    private PatternMatrixClientView listedView;
    private PatternInfo info = new PatternInfo(0, 1);
    private int listedChangeCount = -1;
    private int listedTotalSlots = -1;
    /**
     * Last batch sent to the link; an identical batch is not sent again.
     */
    private int[] lastRequestedSlots = new int[0];

    protected GuiAssemblerMatrix(T menu,
                                 Inventory playerInventory,
                                 Component title,
                                 ScreenStyle style,
                                 PatternMatrixMenuLink link,
                                 int columns,
                                 int visibleRows,
                                 int matrixLeft,
                                 int matrixTop,
                                 PatternSearchMatcher searchMatcher) {
        super(menu, playerInventory, title, style);
        this.link = link;
        this.columns = columns;
        this.visibleRows = visibleRows;
        this.matrixLeft = matrixLeft;
        this.matrixTop = matrixTop;
        this.pendingSlots = new int[columns * visibleRows];
        this.scrollbar = widgets.addScrollBar("scrollbar", Scrollbar.BIG);
        this.searchField = widgets.addTextField("search");
        // Typing rebuilds the row list at once from the view's current match state; the matches
        // themselves are recomputed by updateSearch in the next frame update.
        this.searchField.setResponder(value -> refreshList(matrixViewForDisplay()));
        this.searchModeButton = new PatternSearchButton();
        widgets.add("search_mode", this.searchModeButton);
        this.clientSearch = new PatternMatrixClientSearch(searchMatcher);
        this.searchField.setPlaceholder(Component.translatable("gui.chexsonsaeutils.matrix.search_hint"));

        this.scrollbar.setCaptureMouseWheel(true);
    }

    /**
     * Subclasses override this to hide the grid. While it returns false, the search box, scrollbar
     * and all matrix slots are removed or hidden and no empty-band art is drawn.
     */
    protected boolean isMatrixVisible() {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        // Focus starts in the search box, and the scroll range is recomputed from the current row
        // list.
        setInitialFocus(searchField);
        resetScrollbar();
    }

    @Override
    public boolean mouseClicked(double xCoord, double yCoord, int btn) {
        // Right-clicking the search box clears it; the click still goes on to normal handling.
        if (btn == InputConstants.MOUSE_BUTTON_RIGHT && searchField.isMouseOver(xCoord, yCoord)) {
            searchField.setValue("");
        }
        return super.mouseClicked(xCoord, yCoord, btn);
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();

        boolean visible = isMatrixVisible();
        searchField.setVisible(visible);
        scrollbar.setVisible(visible);
        searchModeButton.visible = visible;
        // Removing the cells while hidden means no stale slot is rendered or clicked.
        if (!visible) {
            searchField.setFocused(false);
            removeStaleCells();
            return;
        }

        var view = matrixViewForDisplay();
        // Compared by reference: a different view object resets every cache and scrolls back to
        // the top.
        if (view != listedView) {
            listedView = view;
            listedTotalSlots = -1;
            listedChangeCount = -1;
            lastRequestedSlots = new int[0];
            scrollbar.setCurrentScroll(0);
        }

        // The search runs before the rebuild checks so that any list rebuilt in this frame uses
        // this frame's match bits.
        updateSearch(view, searchField.getValue());
        // A new slot count rebuilds the row layout and resets listedChangeCount, which forces the
        // list refresh below.
        if (view.getTotalSlots() != listedTotalSlots) {
            listedTotalSlots = view.getTotalSlots();
            info = new PatternInfo(view.getTotalSlots(), columns);
            listedChangeCount = -1;
        }
        // A content change rebuilds the listed rows and clears the last request, so the same
        // real-stack batch may be sent again.
        if (view.changeCount() != listedChangeCount) {
            listedChangeCount = view.changeCount();
            lastRequestedSlots = new int[0];
            refreshList(view);
        }

        // Cells are recreated every frame so they follow the scroll position and the latest row
        // contents.
        rebindCells(view);
        requestPendingRealStacks(view);
    }

    /**
     * Replaces all matrix slots with new ones for the rows starting at the scroll position,
     * syncing each row's stacks from the view first. It stops early when the list has fewer rows
     * than the screen shows.
     */
    private void rebindCells(PatternMatrixClientView view) {
        removeStaleCells();

        var scrollLevel = scrollbar.getCurrentScroll();

        for (var i = 0; i < visibleRows; ++i) {
            if (scrollLevel + i >= rows.size()) break;

            var row = rows.get(scrollLevel + i);
            row.syncFrom(view);

            for (var col = 0; col < row.slots(); ++col) {
                var slot = new AssemblerMatrixSlot(
                        row.inventory(),
                        col,
                        row.offset(),
                        col * SLOT_SIZE + matrixLeft,
                        i * ROW_HEIGHT + matrixTop);
                // Each registered slot is also tracked in cells, which drawFG and
                // requestPendingRealStacks iterate.
                cells.add((AssemblerMatrixSlot) menu.addClientSideSlot(slot, null));
            }
        }
    }

    private void removeStaleCells() {
        // Iterates over a copy because removal changes menu.slots; every AssemblerMatrixSlot in
        // the menu is removed, not only those listed in cells.
        for (var slot : List.copyOf(menu.slots)) {
            if (slot instanceof AssemblerMatrixSlot cell) {
                menu.removeClientSideSlot(cell);
            }
        }
        cells.clear();
    }

    @Override
    public void drawFG(GuiGraphics guiGraphics, int offsetX, int offsetY, int mouseX, int mouseY) {
        // With an empty query no overlay is drawn. Otherwise each visible cell is tinted by
        // whether its global slot matched.
        if (searchField.getValue().isEmpty()) return;
        var view = matrixViewForDisplay();
        for (var slot : cells) {
            fillRect(guiGraphics,
                    new Rect2i(slot.x, slot.y, 16, 16),
                    view.isMatched(slot.getActuallySlot()) ? SEARCH_MATCH_FILL : SEARCH_DIM);
        }
    }

    @Override
    public void drawBG(GuiGraphics guiGraphics, int offsetX, int offsetY, int mouseX, int mouseY, float partialTicks) {
        super.drawBG(guiGraphics, offsetX, offsetY, mouseX, mouseY, partialTicks);
        blitEmptyBands(guiGraphics, offsetX, offsetY);
    }

    private void blitEmptyBands(GuiGraphics guiGraphics, int offsetX, int offsetY) {
        // Empty art is drawn from the number of shown rows, capped at visibleRows, up to
        // BAKED_BANDS. E.g. 2 rows draw band 2 with EMPTY_ROW1 at matrixTop+36 and band 3 with
        // EMPTY_ROW2 at matrixTop+52. When the matrix is hidden, lastUsed is BAKED_BANDS, so the
        // loop draws nothing.
        var lastUsed = isMatrixVisible() ? Math.min(rows.size(), visibleRows) : BAKED_BANDS;
        var first = true;
        for (var band = lastUsed; band < BAKED_BANDS; ++band) {
            if (first) {
                blit(guiGraphics, offsetX + matrixLeft, offsetY + ROW_HEIGHT * band + matrixTop, EMPTY_ROW1);
                first = false;
            } else {
                blit(guiGraphics, offsetX + matrixLeft, offsetY + ROW_HEIGHT * band + matrixTop - 2, EMPTY_ROW2);
            }
        }
    }

    private void blit(GuiGraphics guiGraphics, int x, int y, Rect2i srcRect) {
        guiGraphics.blit(MATRIX_TEXTURE,
                x, y,
                srcRect.getX(), srcRect.getY(),
                srcRect.getWidth(), srcRect.getHeight());
    }

    @Override
    public void renderSlot(GuiGraphics guiGraphics, Slot slot) {
        // Matrix cells draw their render stack, a pattern's output, with decorations and skip the
        // default slot rendering.
        if (slot instanceof AssemblerMatrixSlot cell) {
            var stack = cell.getRenderStack();
            if (!stack.isEmpty()) {
                guiGraphics.renderItem(stack, cell.x, cell.y);
                guiGraphics.renderItemDecorations(font, stack, cell.x, cell.y);
            }
            return;
        }

        super.renderSlot(guiGraphics, slot);
    }

    @Override
    protected void slotClicked(Slot slot, int slotIdx, int mouseButton, ClickType clickType) {
        if (slot instanceof AssemblerMatrixSlot machineSlot) {
            // The click type, the right-button flag and creative mode pick the action. A null
            // action drops the click, and matrix clicks never reach the default handler.
            InventoryAction action = PatternMatrixInteraction.clickAction(
                    clickType,
                    mouseButton == InputConstants.MOUSE_BUTTON_RIGHT,
                    this.getPlayer().getAbilities().instabuild);
            if (action != null) {
                // The packet carries the global slot and the matrix action id rather than the
                // client slot index.
                var packet = new InventoryActionPacket(action, machineSlot.getActuallySlot(), matrixActionId());
                PacketDistributor.sendToServer(packet);
            }
            return;
        }

        super.slotClicked(slot, slotIdx, mouseButton, clickType);
    }

    private void resetScrollbar() {
        // With 4 visible rows the height is 4*18-2 = 70; with 10 listed rows the scroll range is 0
        // to 6.
        this.scrollbar.setHeight(this.visibleRows * SLOT_SIZE - 2);
        this.scrollbar.setRange(0, this.rows.size() - this.visibleRows, SCROLL_STEP);
    }

    /**
     * Rebuilds the shown rows from the current layout and then rescales the scrollbar to the new
     * row count.
     */
    private void refreshList(PatternMatrixClientView view) {
        rows.clear();
        rows.addAll(info.listRows(view));
        resetScrollbar();
    }

    /**
     * Shows used and total slots, and prepends the match count while a filter is active.
     */
    protected Component statusLine() {
        var view = matrixViewForDisplay();
        var usedSlots = view.getNonEmptySlots();
        var totalSlots = view.getTotalSlots();
        if (!view.filterActive()) {
            return Component.translatable("gui.chexsonsaeutils.matrix.pattern_count", usedSlots, totalSlots);
        }
        return Component.translatable("gui.chexsonsaeutils.matrix.pattern_count_matched", view.matchCount(), usedSlots, totalSlots);
    }

    /**
     * Collects, up to one screen's worth, the global slots of visible cells that have a display
     * stack but no real stack, and asks the link for them. An empty or unchanged batch is not
     * sent, so a request repeats only when the visible set or the content changes.
     */
    private void requestPendingRealStacks(PatternMatrixClientView view) {
        var pending = 0;
        for (var cell : cells) {
            var globalSlot = cell.getActuallySlot();
            if (view.hasDisplayStack(globalSlot)
                    && !view.hasRealStack(globalSlot)
                    && pending < pendingSlots.length) {
                pendingSlots[pending++] = globalSlot;
            }
        }

        var slots = Arrays.copyOf(pendingSlots, pending);
        if (slots.length == 0 || Arrays.equals(slots, lastRequestedSlots)) return;

        lastRequestedSlots = slots;
        link.requestVisibleRealStacks(slots);
    }

    protected void updateSearch(PatternMatrixClientView view, String query) {
        clientSearch.update(view, query, searchModeButton.mode(), minecraft.options.languageCode);
    }

    protected PatternMatrixClientView matrixViewForDisplay() {
        return link.matrixView();
    }

    /**
     * Action id sent with every matrix click packet; subclasses may override it.
     */
    protected long matrixActionId() {
        return 1L;
    }
}

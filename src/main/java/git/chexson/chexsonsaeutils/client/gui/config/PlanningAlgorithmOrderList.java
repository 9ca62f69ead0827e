/*
 * Shows the working algorithm order as one row per algorithm and turns user gestures into move
 * requests on the owning screen, without changing the order itself. A left press on a row while
 * editable records that row as both drag source and target. Dragging moves the target to whichever
 * row is under the cursor, and releasing sends both order indices to the screen's moveByDrag when
 * they differ. Each row's up and down buttons call the screen directly and cancel any pending
 * drag. After a successful move the screen calls rebuild, which recreates every row with fresh
 * indices.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Scrollable list of algorithm rows, reorderable by dragging or by up/down buttons.
 */
@OnlyIn(Dist.CLIENT)
final class PlanningAlgorithmOrderList
        extends ContainerObjectSelectionList<PlanningAlgorithmOrderList.Row> {

    /**
     * Passed to the superclass as the item height and reused by Row.isMouseOver, so hit-testing
     * matches the row layout.
     */
    private static final int ROW_HEIGHT = 24;

    private final PlanningAlgorithmOrderScreen screen;
    private boolean editable;
    /**
     * Null when no row drag is in progress. The two drag fields are set together on press and
     * cleared together on release or by a row button.
     */
    private Row dragSource;
    private Row dragTarget;

    PlanningAlgorithmOrderList(Minecraft minecraft, int width, int height, int y,
            PlanningAlgorithmOrderScreen screen) {
        super(minecraft, width, height, y, ROW_HEIGHT);
        this.screen = screen;
        // Keeps the rows anchored to the top of the list area rather than centred when there are
        // fewer rows than fit.
        this.centerListVertically = false;
    }

    void rebuild(FixedPlanningAlgorithmOrder order, boolean editable) {
        // The scroll position is captured before clearing and set again after the rows are
        // re-added, so a rebuild after each move keeps the view in place.
        double scroll = getScrollAmount();
        clearEntries();
        // Set before the rows are built, as each row's buttons read it.
        this.editable = editable;
        List<PlanningAlgorithm> algorithms = order.order();
        for (int index = 0; index < algorithms.size(); index++) {
            // The row index is its list position, which the drag code compares; dragging row 0
            // onto row 2 calls moveByDrag(0, 2).
            addEntry(new Row(algorithms.get(index), index));
        }
        setScrollAmount(scroll);
    }

    /**
     * Updates only the button states and keeps the existing rows, so Row references held by a
     * pending drag stay valid.
     */
    void setEditable(boolean editable) {
        this.editable = editable;
        for (Row row : children()) {
            row.updateButtons();
        }
    }

    @Override
    public int getRowWidth() {
        // Caps rows at 360 pixels and leaves 34 pixels of margin on narrow lists; a width of 300
        // gives 266.
        return Math.min(360, this.width - 34);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // row is null when the press misses every row, and then no drag starts.
        Row row = this.getEntryAtPosition(mouseX, mouseY);
        if (button == 0 && editable && row != null) {
            dragSource = row;
            dragTarget = row;
        }
        // A press on a row button also started a drag above, but the button's handler clears it
        // here, so only presses outside the buttons remain drags. Returning true while a drag is
        // pending counts the press as handled even when no button took it.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        return handled || dragSource != null;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        if (button == 0 && dragSource != null) {
            Row row = this.getEntryAtPosition(mouseX, mouseY);
            // Moving over a gap or outside the rows keeps the last target instead of clearing it.
            if (row != null) {
                dragTarget = row;
            }
            // While a row drag is active, the event is consumed and not passed to the superclass.
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragSource != null) {
            Row source = dragSource;
            Row target = dragTarget;
            // Cleared before calling the screen, because a successful move rebuilds the list and
            // replaces these Row objects.
            dragSource = null;
            dragTarget = null;
            // Releasing on the source row, or a press with no movement, changes nothing.
            if (target != null && source.orderIndex != target.orderIndex) {
                screen.moveByDrag(source.orderIndex, target.orderIndex);
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Holds one algorithm and its position when the list was built. left, top and width are copied
     * from the last render call for isMouseOver.
     */
    final class Row extends ContainerObjectSelectionList.Entry<Row> {
        private final PlanningAlgorithm algorithm;
        private final int orderIndex;
        private final Button upButton;
        private final Button downButton;
        private int left;
        private int top;
        private int width;

        Row(PlanningAlgorithm algorithm, int orderIndex) {
            this.algorithm = algorithm;
            this.orderIndex = orderIndex;
            // Each button handler clears the drag that the same press started in mouseClicked, so
            // releasing over another row does not also trigger a drag move.
            this.upButton = Button.builder(Component.literal("\u2191"), button -> {
                dragSource = null;
                dragTarget = null;
                screen.moveUp(algorithm);
            })
                    .size(24, 20)
                    .tooltip(Tooltip.create(Component.translatable(
                            "gui.chexsonsaeutils.planning_order.move_up")))
                    .build();
            this.downButton = Button.builder(Component.literal("\u2193"), button -> {
                dragSource = null;
                dragTarget = null;
                screen.moveDown(algorithm);
            })
                    .size(24, 20)
                    .tooltip(Tooltip.create(Component.translatable(
                            "gui.chexsonsaeutils.planning_order.move_down")))
                    .build();
            // Reads the list's editable flag, which rebuild sets before creating rows.
            updateButtons();
        }

        void updateButtons() {
            // Both the list's flag and the screen's checks must allow the move; the screen also
            // takes the algorithm's position into account.
            this.upButton.active = editable && screen.canMoveUp(algorithm);
            this.downButton.active = editable && screen.canMoveDown(algorithm);
        }

        @Override
        public List<? extends GuiEventListener> children() {
            return List.of(upButton, downButton);
        }

        @Override
        public List<? extends NarratableEntry> narratables() {
            return List.of(upButton, downButton);
        }

        @Override
        public void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                int mouseX, int mouseY, boolean hovering, float partialTick) {
            // isMouseOver relies on these values, so a row that has never been rendered has zero
            // geometry.
            this.left = left;
            this.top = top;
            this.width = width;

            // Only the target row is highlighted during a drag, and because the target starts
            // equal to the source, the pressed row lights up at once.
            boolean draggedOver = dragSource != null && dragTarget == this;
            int background = draggedOver ? 0x6655AAFF : hovering ? 0x44202020 : 0x22000000;
            // The fill stops 2 pixels short of the row height, leaving a gap between rows.
            guiGraphics.fill(left, top, left + width, top + height - 2, background);

            Component algorithmName = Component.translatable(algorithm.translationKey());
            // The label shows the one-based position and the name, so index 0 reads as 1. The text
            // is grey when editing is off.
            guiGraphics.drawString(minecraft.font,
                    Component.translatable("gui.chexsonsaeutils.planning_order.algorithm_row",
                            orderIndex + 1, algorithmName),
                    left + 8, top + 7, editable ? 0xFFFFFF : 0xA0A0A0, false);

            // The buttons are right-aligned, each 24 wide: down starts 27 pixels from the right
            // edge and up 54, leaving 3-pixel gaps.
            positionButton(upButton, left + width - 54, top + 1);
            positionButton(downButton, left + width - 27, top + 1);
            upButton.render(guiGraphics, mouseX, mouseY, partialTick);
            downButton.render(guiGraphics, mouseX, mouseY, partialTick);

            // The description tooltip shows only left of the last 58 pixels, so it does not cover
            // the button area.
            if (hovering && mouseX < left + width - 58) {
                guiGraphics.renderTooltip(minecraft.font,
                        Component.translatable(algorithm.descriptionKey()),
                        mouseX, mouseY);
            }
        }

        private void positionButton(Button button, int x, int y) {
            button.setX(x);
            button.setY(y);
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // The right edge is inclusive and the bottom exclusive. The height is ROW_HEIGHT, not
            // the height passed to render.
            return mouseX >= left && mouseX <= left + width
                    && mouseY >= top && mouseY < top + ROW_HEIGHT;
        }
    }
}

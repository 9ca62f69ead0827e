// Stand-in for AE2's appeng.client.gui.style.SlotPosition: where a style document puts a slot semantic's slots, from
// the screen's top-left corner: one row of 18-pixel cells, or with the grid "BREAK_AFTER_9COLS" rows of 9.
package appeng.client.gui.style;

public record SlotPosition(int left, int top, int columns) {
    /** The corner of the semantic's {@code index}th slot. */
    public int x(int index) {
        return left + index % columns * 18;
    }

    public int y(int index) {
        return top + index / columns * 18;
    }
}

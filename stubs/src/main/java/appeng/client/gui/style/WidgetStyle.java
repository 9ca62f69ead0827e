// Stand-in for AE2's appeng.client.gui.style.WidgetStyle: where a widget of a style document sits, from the screen's
// top-left corner, and its size.
package appeng.client.gui.style;

import net.minecraft.client.renderer.Rect2i;

public record WidgetStyle(int left, int top, int width, int height) {
    /** The widget's rectangle on a screen whose image occupies {@code bounds}. */
    public Rect2i resolve(Rect2i bounds) {
        return new Rect2i(bounds.getX() + left, bounds.getY() + top, width, height);
    }
}

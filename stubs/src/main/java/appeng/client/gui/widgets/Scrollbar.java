// Stand-in for AE2's appeng.client.gui.widgets.Scrollbar: a scroll bar over a range of rows; its position is the first
// row shown, kept within the range. Nothing is drawn and the stand-in client has no mouse wheel, so its place, size,
// page size and visibility are not kept.
package appeng.client.gui.widgets;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.ICompositeWidget;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.Rect2i;

public class Scrollbar implements IScrollSource, ICompositeWidget {
    /** The tall scroll bar of AE2's big lists. */
    public static final Style BIG = new Style(15);

    private int minScroll;
    private int maxScroll;
    private int currentScroll;

    public Scrollbar(Style style) {
    }

    @Override
    public void setPosition(int x, int y) {
    }

    @Override
    public void populateScreen(Consumer<AbstractWidget> addWidget, Rect2i bounds, AEBaseScreen<?> screen) {
    }

    public void setHeight(int height) {
    }

    /** Scrolls between the two rows; an empty range stays at its minimum. */
    public void setRange(int min, int max, int pageSize) {
        this.minScroll = min;
        this.maxScroll = Math.max(min, max);
        setCurrentScroll(currentScroll);
    }

    @Override
    public int getCurrentScroll() {
        return currentScroll;
    }

    public void setCurrentScroll(int currentScroll) {
        this.currentScroll = Math.max(minScroll, Math.min(maxScroll, currentScroll));
    }

    public void setVisible(boolean visible) {
    }

    /** Whether the wheel scrolls this bar wherever the mouse is on the screen. */
    public void setCaptureMouseWheel(boolean captureMouseWheel) {
    }

    public record Style(int handleHeight) {
    }
}

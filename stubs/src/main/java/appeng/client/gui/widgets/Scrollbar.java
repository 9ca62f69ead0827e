// Stand-in for AE2's appeng.client.gui.widgets.Scrollbar: a scroll bar over a range of rows, moved a page of rows
// at a time; its position is the first row shown. Nothing is drawn, and the stand-in client has no mouse wheel.
package appeng.client.gui.widgets;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.ICompositeWidget;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.Rect2i;

public class Scrollbar implements IScrollSource, ICompositeWidget {
    /** The tall scroll bar of AE2's big lists. */
    public static final Style BIG = new Style(15);

    private final Style style;
    private int x;
    private int y;
    private int height;
    private int minScroll;
    private int maxScroll;
    private int pageSize = 1;
    private int currentScroll;
    private boolean visible = true;
    private boolean captureMouseWheel;

    public Scrollbar(Style style) {
        this.style = style;
    }

    @Override
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void populateScreen(Consumer<AbstractWidget> addWidget, Rect2i bounds, AEBaseScreen<?> screen) {
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Scrolls between the two rows, a page of rows per step; an empty range stays at its minimum. */
    public void setRange(int min, int max, int pageSize) {
        this.minScroll = min;
        this.maxScroll = Math.max(min, max);
        this.pageSize = Math.max(1, pageSize);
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
        this.visible = visible;
    }

    /** Whether the wheel scrolls this bar wherever the mouse is on the screen. */
    public void setCaptureMouseWheel(boolean captureMouseWheel) {
        this.captureMouseWheel = captureMouseWheel;
    }

    public record Style(int handleHeight) {
    }
}

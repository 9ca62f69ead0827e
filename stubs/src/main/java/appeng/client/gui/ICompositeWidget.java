// Stand-in for AE2's appeng.client.gui.ICompositeWidget: a widget made of several Minecraft widgets, which it adds to
// the screen itself when the screen is laid out.
package appeng.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.Rect2i;

public interface ICompositeWidget {
    /** The widget's own place, from its entry in the style document. */
    void setPosition(int x, int y);

    void populateScreen(Consumer<AbstractWidget> addWidget, Rect2i bounds, AEBaseScreen<?> screen);

    default void updateBeforeRender() {
    }
}

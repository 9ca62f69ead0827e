// Stand-in for AE2's appeng.client.gui.widgets.ITooltip: a widget that shows a tooltip while the mouse is over its
// area.
package appeng.client.gui.widgets;

import java.util.List;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

public interface ITooltip {
    List<Component> getTooltipMessage();

    Rect2i getTooltipArea();

    default boolean isTooltipAreaVisible() {
        return true;
    }
}

// Stand-in for AE2's appeng.client.gui.style.ScreenStyle: a screen's style document: its widgets and texts by id,
// where its slots go by semantic, its palette, and its background's source rectangle, whose size is the screen's
// image. Asking for an id or colour the document lacks fails, as the screen could not be laid out.
package appeng.client.gui.style;

import java.util.Map;

import net.minecraft.client.renderer.Rect2i;

public record ScreenStyle(Map<String, WidgetStyle> widgets, Map<String, WidgetStyle> text, Map<String, SlotPosition> slots,
        Map<PaletteColor, Color> palette, Rect2i background) {
    public WidgetStyle getWidget(String id) {
        WidgetStyle style = widgets.get(id);
        if (style == null) throw new IllegalStateException("The style document has no widget " + id);
        return style;
    }

    public Color getColor(PaletteColor color) {
        Color value = palette.get(color);
        if (value == null) throw new IllegalStateException("The style document has no colour " + color);
        return value;
    }

    public Map<String, WidgetStyle> getText() {
        return text;
    }
}

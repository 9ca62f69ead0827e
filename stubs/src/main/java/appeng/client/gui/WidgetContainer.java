// Stand-in for AE2's appeng.client.gui.WidgetContainer: a screen's widgets by id, laid out from the screen's style
// document each time the screen is initialised.
package appeng.client.gui;

import appeng.client.gui.style.ScreenStyle;
import appeng.client.gui.widgets.AE2Button;
import appeng.client.gui.widgets.AETextField;
import appeng.client.gui.widgets.Scrollbar;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

public class WidgetContainer {
    private final ScreenStyle style;
    private final Map<String, AbstractWidget> widgets = new LinkedHashMap<>();
    private final Map<String, ICompositeWidget> compositeWidgets = new LinkedHashMap<>();

    public WidgetContainer(ScreenStyle style) {
        this.style = style;
    }

    public Button addButton(String id, Component label, Runnable action) {
        Button button = new AE2Button(0, 0, 0, 0, label, ignored -> action.run());
        if (widgets.putIfAbsent(id, button) != null) throw new IllegalStateException("Duplicate widget id " + id);
        return button;
    }

    public void add(String id, AbstractWidget widget) {
        if (widgets.putIfAbsent(id, widget) != null) throw new IllegalStateException("Duplicate widget id " + id);
    }

    public AETextField addTextField(String id) {
        AETextField field = new AETextField(Minecraft.getInstance().font, 0, 0, 0, 0);
        add(id, field);
        return field;
    }

    public Scrollbar addScrollBar(String id, Scrollbar.Style style) {
        Scrollbar scrollbar = new Scrollbar(style);
        add(id, scrollbar);
        return scrollbar;
    }

    public void add(String id, ICompositeWidget widget) {
        if (compositeWidgets.putIfAbsent(id, widget) != null) throw new IllegalStateException("Duplicate widget id " + id);
    }

    void populateScreen(Consumer<AbstractWidget> addWidget, Rect2i bounds, AEBaseScreen<?> screen) {
        widgets.forEach((id, widget) -> {
            Rect2i place = style.getWidget(id).resolve(bounds);
            widget.setX(place.getX());
            widget.setY(place.getY());
            widget.setWidth(place.getWidth());
            widget.setHeight(place.getHeight());
            addWidget.accept(widget);
        });
        compositeWidgets.forEach((id, widget) -> {
            Rect2i place = style.getWidget(id).resolve(bounds);
            widget.setPosition(place.getX(), place.getY());
            widget.populateScreen(addWidget, bounds, screen);
        });
    }

    void updateBeforeRender() {
        compositeWidgets.values().forEach(ICompositeWidget::updateBeforeRender);
    }
}

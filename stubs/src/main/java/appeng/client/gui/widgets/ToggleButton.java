// Stand-in for AE2's appeng.client.gui.widgets.ToggleButton: a button that flips its state when clicked and tells its
// listener; its tooltip follows the state (its icons are only drawn).
package appeng.client.gui.widgets;

import appeng.client.gui.Icon;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ToggleButton extends Button {
    private final Listener listener;
    private List<Component> tooltipOn = List.of();
    private List<Component> tooltipOff = List.of();
    private boolean state;

    public ToggleButton(Icon on, Icon off, Listener listener) {
        super(0, 0, 16, 16, Component.empty(), ignored -> {});
        this.listener = listener;
    }

    public void setTooltipOn(List<Component> lines) {
        tooltipOn = List.copyOf(lines);
    }

    public void setTooltipOff(List<Component> lines) {
        tooltipOff = List.copyOf(lines);
    }

    public void setState(boolean state) {
        this.state = state;
    }

    @Override
    public void onPress() {
        state = !state;
        listener.onChange(state);
    }

    /**
     * Unlike Minecraft's Button, whose render draws the button itself, this stub draws nothing but
     * the tooltip.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<Component> tooltip = state ? tooltipOn : tooltipOff;
        if (isMouseOver(mouseX, mouseY) && !tooltip.isEmpty()) {
            graphics.renderComponentTooltip(net.minecraft.client.Minecraft.getInstance().font, tooltip, mouseX, mouseY);
        }
    }

    @FunctionalInterface
    public interface Listener {
        void onChange(boolean state);
    }
}

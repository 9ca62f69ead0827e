// Stand-in for AE2's appeng.client.gui.widgets.AETextField: a text field that shows its tooltip while hovered.
package appeng.client.gui.widgets;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class AETextField extends EditBox {
    private List<Component> tooltipMessage = List.of();

    public AETextField(Font font, int x, int y, int width, int height) {
        super(font, x, y, width, height, Component.empty());
    }

    /** The grey text an empty field shows; only drawn. */
    public void setPlaceholder(Component placeholder) {
    }

    public void setTooltipMessage(List<Component> tooltipMessage) {
        this.tooltipMessage = List.copyOf(tooltipMessage);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (isMouseOver(mouseX, mouseY) && !tooltipMessage.isEmpty()) graphics.renderComponentTooltip(font, tooltipMessage, mouseX, mouseY);
    }
}

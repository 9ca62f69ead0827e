// Stand-in for AE2's appeng.client.gui.me.common.StackSizeRenderer: the amount label in a slot's bottom-right corner.
package appeng.client.gui.me.common;

import appeng.core.AEConfig;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public final class StackSizeRenderer {
    private StackSizeRenderer() {}

    public static void renderSizeLabel(GuiGraphics graphics, Font font, float xPos, float yPos, String text) {
        renderSizeLabel(graphics, font, xPos, yPos, text, AEConfig.instance().isUseLargeFonts());
    }

    public static void renderSizeLabel(GuiGraphics graphics, Font font, float xPos, float yPos, String text, boolean largeFonts) {
        float scale = largeFonts ? 0.85f : 0.5f;
        graphics.pose().pushPose();
        graphics.pose().translate(xPos + 16, yPos + 16, 300);
        graphics.pose().scale(scale, scale, 1);
        graphics.drawString(font, text, -font.width(text), -font.lineHeight, 0xFFFFFF, true);
        graphics.pose().popPose();
    }
}

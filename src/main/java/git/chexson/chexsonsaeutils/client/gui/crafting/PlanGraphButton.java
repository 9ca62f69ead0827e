package git.chexson.chexsonsaeutils.client.gui.crafting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** 合成图工具栏上的扁平按钮：20 px 高，点击即运行给定动作。 */
public final class PlanGraphButton extends Button {
    public PlanGraphButton(int x, int y, int width, Component message, Runnable action) {
        super(x, y, width, 20, message, ignored -> action.run());
    }

    /**
     * Drawn in the graph screen's own colours rather than the vanilla texture: a darker fill while hovered, the
     * label centred and cut to the button's width.
     */
    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.getInstance().font;
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHovered() ? 0xFF3A5062 : 0xFF2B3A46);
        String label = font.plainSubstrByWidth(getMessage().getString(), getWidth() - 4);
        g.drawCenteredString(font, label, getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, 0xFFD7E4ED);
    }
}

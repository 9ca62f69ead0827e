// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: nothing is drawn, but the text drawn in a frame and
// the tooltip shown last are kept, so what a screen shows can be read.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnText = new ArrayList<>();
    private List<Component> tooltip = List.of();

    public GuiGraphics() {
    }

    /** Graphics drawing into the buffers of the client's renderer. */
    public GuiGraphics(net.minecraft.client.Minecraft minecraft, net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers) {
    }

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.text(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawCenteredString(font, text.getString(), centerX, y, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    /** Draws what is buffered so far; nothing is drawn. */
    public void flush() {
    }

    /** Clips drawing to the rectangle until disabled; nothing is drawn. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void renderTooltip(Font font, List<? extends net.minecraft.util.FormattedCharSequence> lines, int mouseX, int mouseY) {
        tooltip = lines.stream().map(line -> (Component) Component.literal(line.text())).toList();
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltip = List.of(text);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        tooltip = List.copyOf(lines);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, ItemStack stack, int mouseX, int mouseY) {
        tooltip = List.copyOf(lines);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        tooltip = List.copyOf(lines);
    }

    /** Draws a part of a texture; nothing is drawn. */
    public void blit(net.minecraft.resources.ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(net.minecraft.resources.ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    /** The text drawn so far, in order. */
    public List<String> drawnText() {
        return List.copyOf(drawnText);
    }

    /** The lines of the last tooltip shown. */
    public List<Component> tooltip() {
        return tooltip;
    }
}

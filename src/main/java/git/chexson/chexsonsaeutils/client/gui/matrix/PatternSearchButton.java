/*
 * A 12 by 12 button that changes the pattern search mode on each click, starting at INPUT_OUTPUT
 * and following the enum's next() order. Each change rebuilds the button message from a
 * translation key made from the mode name, and that message becomes the grey second line of the
 * tooltip. Drawing uses two layers from one 64 by 64 sheet: a background chosen by hover or focus
 * state, then an icon for the mode, and both move down one pixel while hovered. Callers read the
 * current state through mode().
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import appeng.client.gui.Icon;
import appeng.client.gui.style.Blitter;
import appeng.client.gui.widgets.IconButton;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class PatternSearchButton extends IconButton {
    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("extendedae:textures/guis/nicons.png");
    /**
     * With next() wrapping, the first click moves from INPUT_OUTPUT to INPUT.
     */
    private PatternSearchMode mode = PatternSearchMode.INPUT_OUTPUT;

    public PatternSearchButton() {
        // The lambda cannot refer to this inside the super call, so it casts the pressed button
        // back to this class to reach nextMode.
        super(button -> ((PatternSearchButton) button).nextMode());
        this.width = 12;
        this.height = 12;
        // Sets the message before any click so the tooltip has a mode line from the start.
        updateMessage();
    }

    public PatternSearchMode mode() {
        return mode;
    }

    private void nextMode() {
        mode = mode.next();
        updateMessage();
    }

    private void updateMessage() {
        // For example, INPUT_OUTPUT gives the key suffix "input_output"; Locale.ROOT keeps the
        // lowercasing the same in every user locale.
        setMessage(Component.translatable("gui.chexsonsaeutils.matrix.search_mode." + mode.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    protected Icon getIcon() {
        // No icon is supplied because renderWidget below draws both layers itself.
        return null;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        int offset = isHovered() ? 1 : 0;
        // Source x is 40 when hovered, otherwise 28 when focused, otherwise 16, always from row 16
        // of the sheet.
        int background = isHovered() ? 40 : (isFocused() ? 28 : 16);
        Blitter.texture(TEXTURE, 64, 64)
                .src(background, 16, 12, 12)
                .dest(getX(), getY() + offset, 12, 12)
                .zOffset(2)
                .blit(graphics);
        // The switch has no default, so a new enum constant will not compile until it gets an icon
        // column here.
        int icon = switch (mode) {
            case INPUT -> 0;
            case OUTPUT -> 16;
            case INPUT_OUTPUT -> 32;
        };
        // zOffset 3 puts the icon above the background, which uses 2.
        Blitter.texture(TEXTURE, 64, 64)
                .src(icon, 48, 12, 12)
                .dest(getX(), getY() + offset)
                .zOffset(3)
                .blit(graphics);
    }

    @Override
    public Rect2i getTooltipArea() {
        // The tooltip area matches the fixed 12 by 12 size and ignores the one-pixel hover shift.
        return new Rect2i(getX(), getY(), 12, 12);
    }

    @Override
    public List<Component> getTooltipMessage() {
        // The mode line is copied so that making it grey does not restyle the button's own
        // message.
        return List.of(
                Component.translatable("gui.chexsonsaeutils.matrix.search_mode"),
                getMessage().copy().withStyle(ChatFormatting.GRAY));
    }
}

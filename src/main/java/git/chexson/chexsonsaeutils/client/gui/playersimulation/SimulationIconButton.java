/*
 * Icon button that draws a 16 px glyph from its own texture strip, chosen from a supplier each
 * frame so the icon follows the state it shows.
 */
package git.chexson.chexsonsaeutils.client.gui.playersimulation;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.IconButton;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.resources.ResourceLocation;

public final class SimulationIconButton extends IconButton {
    /**
     * Order matters: the ordinal picks the texture column, and the settings screen matches names
     * against setting constants through valueOf.
     */
    public enum Glyph { LEFT, RIGHT, TAP, HOLD, BLOCK, ENTITY, AIR, RANDOM, ROUND_ROBIN, SEQUENTIAL, MATCH, IGNORE, TIMER, CONTINUOUS, SNEAK, STAND, RETURN, IDENTITY, AUTO, NORTH, SOUTH, WEST, EAST, UP, DOWN }

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "textures/gui/player_simulation_icons.png");
    private final Supplier<Glyph> glyph;

    public SimulationIconButton(Button.OnPress press, Supplier<Glyph> glyph) {
        super(press);
        this.glyph = glyph;
    }

    @Override
    protected Icon getIcon() {
        return null;
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.renderWidget(graphics, mouseX, mouseY, partial);
        if (!visible) {
            return;
        }
        graphics.pose().pushPose();
        // Lifts the glyph above what the super call just drew; a hovered button shifts it down one
        // pixel.
        graphics.pose().translate(0, 0, 3);
        // Icons sit side by side in one strip, 16 px per glyph in enum order
        graphics.blit(TEXTURE, getX(), getY() + 1 + (isHovered() ? 1 : 0), glyph.get().ordinal() * 16, 0, 16, 16, Glyph.values().length * 16, 16);
        graphics.pose().popPose();
    }
}

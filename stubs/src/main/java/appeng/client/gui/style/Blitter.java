// Stand-in for AE2's appeng.client.gui.style.Blitter: draws a region of a texture at a place on the screen; drawing
// does nothing here.
package appeng.client.gui.style;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class Blitter {
    private Blitter() {}

    public static Blitter texture(ResourceLocation texture, int width, int height) {
        return new Blitter();
    }

    public Blitter src(int x, int y, int width, int height) {
        return this;
    }

    public Blitter dest(int x, int y) {
        return this;
    }

    public Blitter dest(int x, int y, int width, int height) {
        return this;
    }

    public Blitter zOffset(int zOffset) {
        return this;
    }

    public void blit(GuiGraphics graphics) {
    }
}

/*
 * Renders item icons for a set of AE keys into an offscreen GPU target, then cuts the result into
 * one BufferedImage per key at the PNG export scale. capture must run on the render thread. While
 * it works, it replaces the projection matrix, the model-view matrix and the bound render target.
 * Its finally block restores all three and frees the offscreen buffers, whether rendering succeeds
 * or throws.
 */
package git.chexson.chexsonsaeutils.client.gui.crafting;

import appeng.api.client.AEKeyRendering;
import appeng.api.stacks.AEKey;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** 导出高清图片时使用的 GPU 离屏图标图集。 */
final class PlanGraphIcons {
    private PlanGraphIcons() {}

    static Map<AEKey, BufferedImage> capture(Collection<AEKey> source) throws IOException {
        RenderSystem.assertOnRenderThread();
        // Duplicate keys are removed while first-seen order is kept. Each key therefore gets
        // exactly one grid cell, and its list index fixes where that cell sits.
        var keys = new ArrayList<>(new LinkedHashSet<>(source));
        if (keys.isEmpty()) {
            return Map.of();
        }

        // Keys fill a near-square grid of 20-unit GUI cells scaled by SCALE. For example, 10 keys
        // give 4 columns and (10 + 3) / 4 = 3 rows, so with SCALE 3 the target is 240 × 180
        // pixels.
        int columns = (int) Math.ceil(Math.sqrt(keys.size()));
        int scale = PlanGraphPng.SCALE;
        int cell = 20 * scale;
        int width = columns * cell;
        int height = (keys.size() + columns - 1) / columns * cell;
        var minecraft = Minecraft.getInstance();
        var target = new TextureTarget(width, height, true, Minecraft.ON_OSX);
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            target.setClearColor(0, 0, 0, 0);
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            // Moving geometry to z = -2000 places it between the orthographic near and far planes
            // of 1000 and 3000. The projection maps GUI coordinates, with the origin at the top
            // left, straight onto target pixels.
            modelView.identity().translate(0, 0, -2000);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, 1000, 3000),
                    VertexSorting.ORTHOGRAPHIC_Z);

            var graphics = new GuiGraphics(minecraft, minecraft.renderBuffers().bufferSource());
            graphics.pose().scale(scale, scale, 1);
            for (int i = 0; i < keys.size(); i++) {
                AEKeyRendering.drawInGui(
                        minecraft,
                        graphics,
                        (i % columns) * 20 + 2,
                        (i / columns) * 20 + 2,
                        keys.get(i));
            }
            graphics.flush();

            try (var screenshot = Screenshot.takeScreenshot(target)) {
                var atlas = ImageIO.read(new ByteArrayInputStream(screenshot.asByteArray()));
                if (atlas == null) {
                    throw new IOException("图标图集读取失败");
                }
                var result = new HashMap<AEKey, BufferedImage>();
                // Each 16-unit icon is drawn 2 units into its cell, so it becomes a square
                // 16·SCALE pixels wide that starts 2·SCALE pixels in. For example, key 5 with 4
                // columns and SCALE 3 is cut from (66, 66) at 48 × 48.
                for (int i = 0; i < keys.size(); i++) {
                    result.put(keys.get(i), atlas.getSubimage(
                            (i % columns) * 20 * scale + 2 * scale,
                            (i / columns) * 20 * scale + 2 * scale,
                            16 * scale,
                            16 * scale));
                }
                return Map.copyOf(result);
            }
        } finally {
            RenderSystem.setProjectionMatrix(projection, VertexSorting.ORTHOGRAPHIC_Z);
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
            minecraft.getMainRenderTarget().bindWrite(true);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            target.destroyBuffers();
        }
    }
}

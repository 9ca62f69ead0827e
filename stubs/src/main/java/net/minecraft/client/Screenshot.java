// Stand-in for Minecraft's net.minecraft.client.Screenshot: reads a render target's pixels back into an image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {}

    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.width, target.height, target.pixels());
    }
}

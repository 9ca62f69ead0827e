// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderTarget: a frame buffer of ARGB pixels. Clearing fills it
// with its clear colour; nothing else draws into it, since nothing is drawn.
package com.mojang.blaze3d.pipeline;

import java.util.Arrays;

public abstract class RenderTarget {
    public final int width;
    public final int height;
    private int[] pixels;
    private int clearColor;

    protected RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearColor = channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue);
    }

    private static int channel(float value) {
        return Math.round(Math.max(0, Math.min(1, value)) * 255);
    }

    public void clear(boolean clearError) {
        Arrays.fill(pixels(), clearColor);
    }

    /** Makes this the target drawing goes to; nothing is drawn. */
    public void bindWrite(boolean setViewport) {
    }

    /** The pixels, row by row from the top. */
    public int[] pixels() {
        if (pixels == null) throw new IllegalStateException("The render target's buffers were destroyed");
        return pixels;
    }

    public void destroyBuffers() {
        pixels = null;
    }
}

// Stand-in for Mojang's com.mojang.blaze3d.pipeline.TextureTarget: an off-screen render target of a given size.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(width, height);
    }
}

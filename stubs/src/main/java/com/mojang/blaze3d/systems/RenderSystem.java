// Stand-in for Mojang's com.mojang.blaze3d.systems.RenderSystem: the projection and the model-view stack kept for the
// render thread, the thread the client was made on. Nothing is drawn, so the shader colour and vertex sorting are not
// kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static volatile Thread renderThread;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);

    private RenderSystem() {}

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Hands the model-view stack's top to the shaders; there are none. */
    public static void applyModelViewMatrix() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}

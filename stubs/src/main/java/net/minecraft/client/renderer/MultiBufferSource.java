// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: where drawing puts its vertices; nothing
// is drawn, so nothing is kept.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
    }
}

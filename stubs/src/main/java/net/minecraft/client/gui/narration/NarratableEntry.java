// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry: an element the screen narrator may
// read; the stand-in narrates nothing.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}

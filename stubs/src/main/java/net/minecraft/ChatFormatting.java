// Stand-in for Minecraft's net.minecraft.ChatFormatting: only what this mod calls.
package net.minecraft;

public enum ChatFormatting {
    RED, GRAY
}

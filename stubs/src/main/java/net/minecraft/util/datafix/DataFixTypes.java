// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: which data fixer upgrades a saved file; the
// stand-in upgrades nothing, so it names no kinds.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}

// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: a slot of a menu at its place on the screen (relative to
// the screen's corner); index is its position in the menu's slot list. The stand-in's slots hold no container.
package net.minecraft.world.inventory;

public class Slot {
    public int index;
    public final int x;
    public final int y;

    public Slot(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

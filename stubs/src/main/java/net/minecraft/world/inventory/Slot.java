// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: a slot of a menu at its place on the screen (relative to
// the screen's corner); index is its position in the menu's slot list. The stand-in's slots hold no container, so a
// slot shows nothing unless a subclass says what it shows.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public int index;
    public final int x;
    public final int y;

    public Slot(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return ItemStack.EMPTY;
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }
}

// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: a slot of a menu at its place on the screen (relative to
// the screen's corner); index is its position in the menu's slot list. The stand-in's plain slots hold no container:
// they show nothing; slots over an inventory (AE2's) override what they hold.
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

    public void set(ItemStack stack) {
    }

    /** The slot's index in its container; -1 for a slot with none. */
    public int getContainerSlot() {
        return -1;
    }

    public boolean isActive() {
        return true;
    }
}

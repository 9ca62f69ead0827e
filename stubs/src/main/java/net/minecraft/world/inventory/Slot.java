// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: a slot of a menu at its place on the screen (relative to
// the screen's corner, which the screen may set as it lays out); index is its position in the menu's slot list. A slot
// over a container (the player's inventory) holds that container's stack; the stand-in's plain slots hold none and show
// nothing; slots over an internal inventory (AE2's) override what they hold.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class Slot {
    public int index;
    public int x;
    public int y;
    public final @Nullable Container container;
    private final int slot;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public Slot(int x, int y) {
        this.container = null;
        this.slot = -1;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container != null ? container.getItem(slot) : ItemStack.EMPTY;
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        if (container != null) container.setItem(slot, stack);
    }

    /** The slot's index in its container; -1 for a slot with none. */
    public int getContainerSlot() {
        return slot;
    }

    public boolean isActive() {
        return true;
    }
}

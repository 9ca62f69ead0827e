// Stand-in for Minecraft's net.minecraft.world.Container: a block entity's item slots that others may fill.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 64;
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    void setChanged();
}

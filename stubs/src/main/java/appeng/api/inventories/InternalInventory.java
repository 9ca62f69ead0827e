// Stand-in for AE2's appeng.api.inventories.InternalInventory: a fixed row of item slots.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Sets the slot without any check. */
    void setItemDirect(int slot, ItemStack stack);

    /** Empties every slot. */
    default void clear() {
        for (int slot = 0; slot < size(); slot++) if (!getStackInSlot(slot).isEmpty()) setItemDirect(slot, ItemStack.EMPTY);
    }

    default int getSlotLimit(int slot) {
        return 64;
    }

    default boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    /** Puts as much of the stack into the slot as it takes; returns what is left over. */
    default ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack current = getStackInSlot(slot);
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) return stack;
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        int moved = Math.min(stack.getCount(), limit - current.getCount());
        if (moved <= 0) return stack;
        if (!simulate) setItemDirect(slot, stack.copyWithCount(current.getCount() + moved));
        return stack.getCount() == moved ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }
}

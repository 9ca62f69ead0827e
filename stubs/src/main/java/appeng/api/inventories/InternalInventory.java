// Stand-in for AE2's appeng.api.inventories.InternalInventory: a fixed row of item slots.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory extends Iterable<ItemStack> {
    int size();

    ItemStack getStackInSlot(int slot);

    /** Sets the slot without any check. */
    void setItemDirect(int slot, ItemStack stack);

    /** The stacks of the slots, in slot order. */
    @Override
    default java.util.Iterator<ItemStack> iterator() {
        return java.util.stream.IntStream.range(0, size()).mapToObj(this::getStackInSlot).iterator();
    }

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

    /** Puts the stack into the slots in order, as much as each takes; returns what is left over. */
    default ItemStack addItems(ItemStack stack) {
        ItemStack remainder = stack;
        for (int slot = 0; slot < size() && !remainder.isEmpty(); slot++) remainder = insertItem(slot, remainder, false);
        return remainder;
    }

    /** Takes up to {@code amount} from the slot; returns what was (or would be) taken. */
    default ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack current = getStackInSlot(slot);
        int taken = Math.min(amount, current.getCount());
        if (current.isEmpty() || taken <= 0) return ItemStack.EMPTY;
        if (!simulate) setItemDirect(slot, current.getCount() == taken ? ItemStack.EMPTY : current.copyWithCount(current.getCount() - taken));
        return current.copyWithCount(taken);
    }

    /** A view of one slot of this inventory, as an inventory of its own. */
    default InternalInventory getSlotInv(int slot) {
        InternalInventory owner = this;
        return new InternalInventory() {
            @Override
            public int size() {
                return 1;
            }

            @Override
            public ItemStack getStackInSlot(int ignored) {
                return owner.getStackInSlot(slot);
            }

            @Override
            public void setItemDirect(int ignored, ItemStack stack) {
                owner.setItemDirect(slot, stack);
            }

            @Override
            public int getSlotLimit(int ignored) {
                return owner.getSlotLimit(slot);
            }

            @Override
            public boolean isItemValid(int ignored, ItemStack stack) {
                return owner.isItemValid(slot, stack);
            }
        };
    }
}

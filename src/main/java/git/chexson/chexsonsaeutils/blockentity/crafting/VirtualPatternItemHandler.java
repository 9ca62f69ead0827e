/*
 * Exposes the assembler's pattern slots to automation as an item handler. Every read and write
 * goes through the inventory container, which forwards to the host. Insertion checks the slot and
 * the pattern through the container before placing exactly one item. Extraction always empties the
 * whole slot, since a slot never holds more than one pattern.
 */
package git.chexson.chexsonsaeutils.blockentity.crafting;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** The item handler the assembler offers automation over its pattern slots, one pattern a slot. */
final class VirtualPatternItemHandler implements IItemHandler {
    private final VirtualPatternInventoryContainer container;

    VirtualPatternItemHandler(VirtualPatternInventoryContainer container) {
        this.container = container;
    }

    @Override
    public int getSlots() {
        return this.container.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // Out-of-range slots read as empty instead of reaching the container.
        return slot < 0 || slot >= getSlots() ? ItemStack.EMPTY : this.container.getItem(slot);
    }

    /** One pattern goes into an empty slot; the rest, and anything refused, comes back. */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Refusal hands back the caller's own stack untouched, whether the slot is out of range,
        // occupied, or the item is not a supported pattern.
        if (stack.isEmpty() || !this.container.canPlaceItem(slot, stack)) {
            return stack;
        }
        if (!simulate) {
            this.container.setItem(slot, stack.copyWithCount(1));
        }
        // Only one item is ever taken; a stack of 3 leaves 2 in a new copy, and a stack of 1
        // leaves nothing.
        return stack.getCount() == 1 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // A non-positive amount or an out-of-range slot takes nothing.
        if (amount <= 0 || slot < 0 || slot >= getSlots()) {
            return ItemStack.EMPTY;
        }
        // Any positive amount takes the slot's single pattern; simulating returns what is stored
        // without clearing the slot.
        return simulate ? this.container.getItem(slot) : this.container.removeItem(slot);
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Checks only the pattern itself, not the slot index or whether the slot is occupied;
        // insertItem applies those checks.
        return this.container.isValidPattern(stack);
    }
}

// Stand-in for AE2's appeng.menu.slot.FakeSlot: a slot that shows a copy of an item, set by clicking with an item on
// the cursor; the item itself stays with the player.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class FakeSlot extends Slot {
    private final InternalInventory inventory;
    private final int invSlot;

    public FakeSlot(InternalInventory inventory, int invSlot) {
        super(0, 0);
        this.inventory = inventory;
        this.invSlot = invSlot;
    }

    public ItemStack getItem() {
        return inventory.getStackInSlot(invSlot);
    }

    /** Shows one of the stack's item, or nothing for an empty stack. */
    public void set(ItemStack stack) {
        inventory.setItemDirect(invSlot, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
    }
}

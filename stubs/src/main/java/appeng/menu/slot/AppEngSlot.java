// Stand-in for AE2's appeng.menu.slot.AppEngSlot: a menu slot over one slot of an internal inventory; a disabled slot
// is not shown and takes nothing.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class AppEngSlot extends Slot {
    private final InternalInventory inventory;
    private final int invSlot;

    public AppEngSlot(InternalInventory inventory, int invSlot) {
        super(0, 0);
        this.inventory = inventory;
        this.invSlot = invSlot;
    }

    public InternalInventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItem() {
        return isSlotEnabled() ? inventory.getStackInSlot(invSlot) : ItemStack.EMPTY;
    }

    @Override
    public void set(ItemStack stack) {
        if (isSlotEnabled()) inventory.setItemDirect(invSlot, stack);
    }

    @Override
    public int getContainerSlot() {
        return invSlot;
    }

    public boolean isSlotEnabled() {
        return true;
    }

    @Override
    public boolean isActive() {
        return isSlotEnabled();
    }
}

// Stand-in for AE2's appeng.util.inv.filter.IAEItemFilter: which stacks an inventory's slots accept.
package appeng.util.inv.filter;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;

public interface IAEItemFilter {
    default boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
        return true;
    }
}

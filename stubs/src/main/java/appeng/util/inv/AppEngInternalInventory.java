// Stand-in for AE2's appeng.util.inv.AppEngInternalInventory: item slots owned by a host, with an optional insert
// filter, saved under a name in the host's tag.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class AppEngInternalInventory implements InternalInventory {
    private final @Nullable InternalInventoryHost host;
    private final ItemStack[] stacks;
    private final int[] maxStack;
    private @Nullable IAEItemFilter filter;

    /** Slots no host hears of, such as a screen's own. */
    public AppEngInternalInventory(int size) {
        this(null, size, 64);
    }

    public AppEngInternalInventory(InternalInventoryHost host, int size) {
        this(host, size, 64);
    }

    public AppEngInternalInventory(@Nullable InternalInventoryHost host, int size, int maxStack) {
        this.host = host;
        this.stacks = new ItemStack[size];
        this.maxStack = new int[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
        Arrays.fill(this.maxStack, maxStack);
    }

    /** Sets how many items the slot takes; 0 closes it. */
    public void setMaxStackSize(int slot, int size) {
        maxStack[slot] = size;
    }

    public void setFilter(@Nullable IAEItemFilter filter) {
        this.filter = filter;
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack.isEmpty() ? ItemStack.EMPTY : stack;
        // The host is told on either side because isClientSide is never checked here; AE2's
        // inventory skips its host while that host reports the client side.
        if (host != null) {
            host.onChangeInventory(this, slot);
            host.saveChangedInventory(this);
        }
    }

    @Override
    public int getSlotLimit(int slot) {
        return maxStack[slot];
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return filter == null || filter.allowInsert(this, slot, stack);
    }

    public void writeToNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        ListTag items = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (stacks[slot].isEmpty()) continue;
            CompoundTag item = (CompoundTag) stacks[slot].save(registries);
            item.putInt("Slot", slot);
            items.add(item);
        }
        data.put(name, items);
    }

    public void readFromNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        Arrays.fill(stacks, ItemStack.EMPTY);
        for (Tag entry : data.getList(name, Tag.TAG_COMPOUND)) {
            CompoundTag item = (CompoundTag) entry;
            int slot = item.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) stacks[slot] = ItemStack.parseOptional(registries, item);
        }
    }
}

/*
 * Keeps a 63-slot item buffer in which each slot remembers the AE key its items came from, so a
 * slot is topped up only from that source and its items are handed back when the wanted key or
 * amount changes. accept adds items up to a desired count, reconcile returns foreign or surplus
 * items through a callback, drain empties every slot the same way, and write and read store both
 * the items and the origin keys.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEItemKey;
import appeng.util.inv.AppEngInternalInventory;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** 模拟玩家物品缓冲区：保存物品及其来源 AE 键。 */
public final class SimulationBuffer {
    public static final int SIZE = 63;
    private final AppEngInternalInventory inventory = new AppEngInternalInventory(SIZE);
    /**
     * Origin key per slot, null for an empty slot; set clears it whenever the stored stack is
     * empty.
     */
    private final AEItemKey[] origins = new AEItemKey[SIZE];

    public ItemStack get(int slot) {
        return inventory.getStackInSlot(slot);
    }

    public boolean belongs(int slot, AEItemKey key) {
        return key != null && key.equals(origins[slot]);
    }

    /**
     * Leaves the origin as it is; reconcile and drain clear it themselves after taking a slot.
     */
    public ItemStack take(int slot) {
        var stack = get(slot);
        inventory.setItemDirect(slot, ItemStack.EMPTY);
        return stack;
    }

    public void set(int slot, AEItemKey origin, ItemStack stack) {
        origins[slot] = stack.isEmpty() ? null : origin;
        inventory.setItemDirect(slot, stack);
    }

    public long accept(int slot, AEItemKey key, int desired, long amount, Actionable mode) {
        return accept(slot, key, key, desired, amount, mode);
    }

    /**
     * Returns how many of amount fit and adds them only under MODULATE; a filled slot accepts only
     * when origin owns it and key matches its items. Example: desired 40 for an item stacking to
     * 16 with 10 held gives space 6.
     */
    public long accept(int slot, AEItemKey origin, AEItemKey key, int desired, long amount, Actionable mode) {
        var stack = get(slot);
        if (!stack.isEmpty() && (!belongs(slot, origin) || !key.matches(stack))) return 0;
        // Space is clamped at zero when the slot already holds more than desired.
        int space = Math.max(0, Math.min(desired, key.toStack().getMaxStackSize()) - stack.getCount());
        int accepted = (int) Math.min(amount, space);
        if (accepted > 0 && mode == Actionable.MODULATE) {
            if (stack.isEmpty()) set(slot, origin, key.toStack(accepted));
            else stack.grow(accepted);
        }
        return accepted;
    }

    /**
     * Hands back the whole slot when key does not own it or desired is 0, otherwise only the part
     * above desired; e.g. 20 held with desired 16 returns 4 and keeps 16.
     */
    public void reconcile(int slot, AEItemKey key, int desired, Consumer<ItemStack> returnItem) {
        var stack = get(slot);
        if (stack.isEmpty()) return;
        if (!belongs(slot, key) || desired == 0) {
            returnItem.accept(take(slot));
            origins[slot] = null;
        } else if (stack.getCount() > desired) {
            returnItem.accept(stack.split(stack.getCount() - desired));
        }
    }

    public void drain(Consumer<ItemStack> returnItem) {
        for (int i = 0; i < SIZE; i++) {
            if (!get(i).isEmpty()) returnItem.accept(take(i));
            origins[i] = null;
        }
    }

    public void addDrops(List<ItemStack> drops) {
        // Adds copies, so the buffer keeps its own stacks.
        for (var stack : inventory) if (!stack.isEmpty()) drops.add(stack.copy());
    }

    public void clear() {
        inventory.clear();
        Arrays.fill(origins, null);
    }

    public void write(CompoundTag tag, HolderLookup.Provider registries) {
        inventory.writeToNBT(tag, "buffer", registries);
        var originTag = new CompoundTag();
        // Origins are keyed by slot index as text, and empty slots are left out.
        for (int i = 0; i < SIZE; i++) if (origins[i] != null) originTag.put(Integer.toString(i), origins[i].toTag(registries));
        tag.put("origins", originTag);
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries) {
        // Clearing first leaves slots and origins that are absent from the tag empty and null.
        clear();
        inventory.readFromNBT(tag, "buffer", registries);
        var originTag = tag.getCompound("origins");
        for (int i = 0; i < SIZE; i++) origins[i] = originTag.contains(Integer.toString(i))
                ? AEItemKey.fromTag(registries, originTag.getCompound(Integer.toString(i))) : null;
    }
}

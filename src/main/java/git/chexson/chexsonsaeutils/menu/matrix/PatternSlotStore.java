/*
 * Wraps an AE internal inventory that holds single pattern stacks. Single-slot writes are reported
 * through onSlotWritten, which persists the slot via the supplied callback and marks it dirty in
 * the refresh scheduler. Snapshot writes (clearAll, loadFromExternalSnapshot) rewrite every slot
 * with per-slot persistence suppressed, then mark the whole range dirty once. Out-of-range indexes
 * read as empty and are otherwise ignored.
 */
package git.chexson.chexsonsaeutils.menu.matrix;

import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class PatternSlotStore {
    private final AppEngInternalInventory inventory;
    private final DirtySlotPatternRefreshScheduler refreshScheduler;
    private final IntConsumer persistSlot;
    // Set while a whole snapshot is written so single slots are not persisted one by one.
    private boolean suppressPersist;

    public PatternSlotStore(InternalInventoryHost host, DirtySlotPatternRefreshScheduler refreshScheduler, int totalSlots, IntConsumer persistSlot) {
        this.refreshScheduler = refreshScheduler;
        this.persistSlot = persistSlot;
        // There is at least one slot even when totalSlots is zero or negative, and the per-slot
        // limit of 1 matches normalize.
        this.inventory = new AppEngInternalInventory(host, Math.max(1, totalSlots), 1);
    }

    public AppEngInternalInventory inventory() {
        return inventory;
    }

    public int getTotalSlots() {
        return inventory.size();
    }

    public ItemStack getStackInSlot(int slot) {
        if (slot < 0 || slot >= getTotalSlots()) {
            return ItemStack.EMPTY;
        }
        return inventory.getStackInSlot(slot);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= getTotalSlots()) {
            return;
        }
        // Stores a single-count copy, so a stack of 16 patterns is kept as 1.
        inventory.setItemDirect(slot, normalize(stack));
    }

    public void onSlotWritten(int slot) {
        if (slot < 0 || slot >= getTotalSlots()) {
            return;
        }
        // Persistence is skipped during a snapshot write, but the slot is still marked dirty.
        if (!suppressPersist) {
            persistSlot.accept(slot);
        }
        refreshScheduler.markDirty(slot);
    }

    public void clearAll() {
        writeSnapshot(Map.of());
    }

    public void loadFromExternalSnapshot(Map<Integer, ItemStack> slotSnapshot) {
        writeSnapshot(slotSnapshot);
    }

    public int countNonEmptySlots() {
        int count = 0;
        for (int slot = 0; slot < getTotalSlots(); slot++) {
            if (!inventory.getStackInSlot(slot).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    private void writeSnapshot(Map<Integer, ItemStack> slotSnapshot) {
        suppressPersist = true;
        try {
            for (int slot = 0; slot < getTotalSlots(); slot++) {
                // Slots missing from the map, or every slot when the map is null, become empty.
                ItemStack next = normalize(slotSnapshot == null ? null : slotSnapshot.get(slot));
                // Slots that are empty both before and after are left untouched, so they cause no
                // write.
                if (!next.isEmpty() || !inventory.getStackInSlot(slot).isEmpty()) {
                    setStackInSlot(slot, next);
                }
            }
        } finally {
            // Clearing the flag in finally means a failing write cannot leave later single-slot
            // writes unpersisted.
            suppressPersist = false;
        }
        // A single range mark covers every slot, including those that were not rewritten.
        refreshScheduler.markRangeDirty(0, getTotalSlots());
    }

    private static ItemStack normalize(@Nullable ItemStack stack) {
        return stack != null && !stack.isEmpty() ? stack.copyWithCount(1) : ItemStack.EMPTY;
    }
}

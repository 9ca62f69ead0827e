package git.chexson.chexsonsaeutils.menu.matrix;

import java.util.BitSet;

/**
 * The pattern slots whose stacks changed since the last refresh, marked one by one or as a range.
 */
public final class DirtySlotPatternRefreshScheduler {
    private final int slots;
    private final BitSet dirty = new BitSet();

    public DirtySlotPatternRefreshScheduler(int slots) {
        this.slots = Math.max(1, slots);
    }

    public void clear() {
        dirty.clear();
    }

    public void markDirty(int slot) {
        if (slot >= 0 && slot < slots) {
            dirty.set(slot);
        }
    }

    /**
     * Marks slots from (inclusive) to (exclusive), clamped to the slot count.
     */
    public void markRangeDirty(int from, int to) {
        int start = Math.max(0, from);
        int end = Math.min(slots, to);
        if (start < end) {
            dirty.set(start, end);
        }
    }

    /**
     * The marked slots in order; they are unmarked.
     */
    public int[] drainDirty() {
        int[] slots = dirty.stream().toArray();
        dirty.clear();
        return slots;
    }
}

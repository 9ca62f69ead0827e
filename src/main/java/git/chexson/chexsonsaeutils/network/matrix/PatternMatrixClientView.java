/*
 * Holds the client's copy of a pattern matrix: per-slot display stacks, real stacks, status and
 * reason codes, search terms, and a match bitset. resize sets the slot count, apply merges
 * per-slot entries while skipping unchanged ones, applyRealStacks adds real stacks only over cells
 * that have a display stack, and applyMatches swaps in a new bitset. Two counters let readers
 * detect change cheaply: changeCount moves on content, size and match updates, contentChangeCount
 * only on content or size. Reads of out-of-range slots return an empty stack or zero instead of
 * throwing.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Client-side retained view of the matrix slots. Packets update only
 * slots whose display/status changed.
 */
public final class PatternMatrixClientView {
    private static final int[] NO_CODES = new int[0];
    private static final long[] NO_BITS = new long[0];

    /**
     * The four per-slot arrays always share one length, the slot count; cells may stay null until
     * filled, and null is treated as empty.
     */
    private ItemStack[] displayStacks = new ItemStack[0];
    private ItemStack[] realStacks = new ItemStack[0];
    private int[] statusCodes = NO_CODES;
    private int[] reasonCodes = NO_CODES;
    private long[] matchBits = NO_BITS;
    /**
     * Stored as received; it is not computed from matchBits here.
     */
    private int matchCount;
    /**
     * Kept in step by apply as cells fill or clear, and recounted in full by resize.
     */
    private int nonEmptySlots;
    private int changeCount;
    /**
     * Bumped when a retained cell's display stack, status, reason or search terms change, and on resize.
     * Unlike {@link #changeCount}, match updates leave it untouched.
     */
    private int contentChangeCount;
    /**
     * Holds only slots with non-empty search terms; a missing key reads as EMPTY.
     */
    private final Map<Integer, PatternMatrixSearchTerms> searchTerms = new HashMap<>();

    /** Bumps only on content changes. */
    public int contentChangeCount() {
        return contentChangeCount;
    }

    public PatternMatrixSearchTerms searchTermsAt(int slot) {
        return searchTerms.getOrDefault(slot, PatternMatrixSearchTerms.EMPTY);
    }

    public void resize(int totalSlots) {
        int target = Math.max(0, totalSlots);
        if (target == displayStacks.length) {
            return;
        }
        ItemStack[] nextStacks = new ItemStack[target];
        ItemStack[] nextReal = new ItemStack[target];
        int[] nextStatus = new int[target];
        int[] nextReason = new int[target];
        // Growing keeps every old cell and leaves new ones null; shrinking from 10 to 6 keeps
        // cells 0 to 5 and drops the rest, including their search terms.
        int copied = Math.min(target, displayStacks.length);
        System.arraycopy(displayStacks, 0, nextStacks, 0, copied);
        System.arraycopy(realStacks, 0, nextReal, 0, copied);
        System.arraycopy(statusCodes, 0, nextStatus, 0, copied);
        System.arraycopy(reasonCodes, 0, nextReason, 0, copied);
        displayStacks = nextStacks;
        realStacks = nextReal;
        statusCodes = nextStatus;
        reasonCodes = nextReason;
        searchTerms.keySet().removeIf(slot -> slot >= target);
        recountNonEmptySlots();
        contentChangeCount++;
        changeCount++;
    }

    public void apply(List<PatternMatrixEntry> entries) {
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (PatternMatrixEntry entry : entries) {
            int slot = entry.slot();
            if (slot < 0 || slot >= displayStacks.length) {
                continue;
            }
            // An empty-to-empty entry changes nothing; otherwise the non-empty count follows the
            // transition, so filling an empty slot adds one and clearing a full one removes one.
            boolean wasEmpty = isEmpty(displayStacks[slot]);
            boolean isEmpty = isEmpty(entry.displayStack());
            if (wasEmpty && isEmpty) {
                continue;
            }
            if (wasEmpty) {
                nonEmptySlots++;
            }
            else if (isEmpty) {
                nonEmptySlots--;
            }
            // A non-empty cell whose item, components, codes and search terms are all unchanged is
            // skipped, so neither counter moves and its real stack is kept.
            if (!wasEmpty
                && ItemStack.isSameItemSameComponents(displayStacks[slot], entry.displayStack())
                && statusCodes[slot] == entry.statusCode()
                && reasonCodes[slot] == entry.reasonCode()
                && searchTermsAt(slot).equals(entry.searchTerms())) {
                continue;
            }
            if (entry.searchTerms().equals(PatternMatrixSearchTerms.EMPTY)) {
                searchTerms.remove(slot);
            }
            else {
                searchTerms.put(slot, entry.searchTerms());
            }
            contentChangeCount++;
            displayStacks[slot] = entry.displayStack().copy();
            statusCodes[slot] = entry.statusCode();
            reasonCodes[slot] = entry.reasonCode();
            // Any content change clears the real stack, so a real stack sent before the change is
            // lost and must be sent again afterwards.
            realStacks[slot] = ItemStack.EMPTY;
            changeCount++;
        }
    }

    public void applyRealStacks(List<PatternMatrixRealStack> stacks) {
        if (stacks == null || stacks.isEmpty()) {
            return;
        }
        for (PatternMatrixRealStack realStack : stacks) {
            int slot = realStack.slot();
            // Accepted only for in-range slots that already have a display stack, so real stacks
            // must arrive after the entries that fill those slots.
            if (slot >= 0 && slot < realStacks.length && !isEmpty(displayStacks[slot])) {
                realStacks[slot] = realStack.stack().copy();
            }
        }
    }

    public void applyMatches(long[] bits, int count) {
        // The given array is kept by reference, not copied; null becomes the empty bitset, which
        // also turns filterActive off.
        long[] next = bits == null ? NO_BITS : bits;
        if (count == matchCount && Arrays.equals(next, matchBits)) {
            return;
        }
        matchBits = next;
        matchCount = count;
        changeCount++;
    }

    public int getTotalSlots() {
        return displayStacks.length;
    }

    public int getNonEmptySlots() {
        return nonEmptySlots;
    }

    public int changeCount() {
        return changeCount;
    }

    public ItemStack displayStackAt(int slot) {
        if (slot < 0 || slot >= displayStacks.length) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = displayStacks[slot];
        return stack == null ? ItemStack.EMPTY : stack;
    }

    public ItemStack realStackAt(int slot) {
        if (slot < 0 || slot >= realStacks.length) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = realStacks[slot];
        return stack == null ? ItemStack.EMPTY : stack;
    }

    /**
     * Prefers the real stack and falls back to the display stack when there is none.
     */
    public ItemStack cellStackAt(int slot) {
        ItemStack realStack = realStackAt(slot);
        return realStack.isEmpty() ? displayStackAt(slot) : realStack;
    }

    public int statusCodeAt(int slot) {
        return slot >= 0 && slot < statusCodes.length ? statusCodes[slot] : 0;
    }

    public int reasonCodeAt(int slot) {
        return slot >= 0 && slot < reasonCodes.length ? reasonCodes[slot] : 0;
    }

    public boolean hasDisplayStack(int slot) {
        return !isEmpty(displayStackAt(slot));
    }

    public boolean hasRealStack(int slot) {
        return !isEmpty(realStackAt(slot));
    }

    public boolean filterActive() {
        return matchBits.length > 0;
    }

    public int matchCount() {
        return matchCount;
    }

    public long[] matchBits() {
        return matchBits;
    }

    public boolean isMatched(int slot) {
        if (slot < 0) {
            return false;
        }
        // Slot 70 lives in word 70 >>> 6 = 1 at bit 70 & 63 = 6; slots past the end of the array
        // count as unmatched.
        int word = slot >>> 6;
        return word < matchBits.length && (matchBits[word] & (1L << (slot & 63))) != 0L;
    }

    private void recountNonEmptySlots() {
        int count = 0;
        for (ItemStack stack : displayStacks) {
            if (!isEmpty(stack)) {
                count++;
            }
        }
        nonEmptySlots = count;
    }

    private static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }
}

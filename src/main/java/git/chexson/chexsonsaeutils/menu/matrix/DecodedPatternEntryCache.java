package git.chexson.chexsonsaeutils.menu.matrix;

import appeng.api.crafting.IPatternDetails;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Per slot, the pattern a stored stack decoded to, so a slot is decoded again only when its stack changes. A null
 * pattern is cached too, for stacks that are not patterns.
 */
public final class DecodedPatternEntryCache {
    private final Entry[] entries;

    public DecodedPatternEntryCache(int slots) {
        this.entries = new Entry[Math.max(1, slots)];
    }

    public void clear() {
        Arrays.fill(entries, null);
    }

    /**
     * The cached entry of the slot, whichever stack it was decoded from; null when none or out of range.
     */
    @Nullable
    public Entry get(int slot) {
        return slot >= 0 && slot < entries.length ? entries[slot] : null;
    }

    /**
     * Whether the slot's entry was decoded from this very stack (same item, count and components).
     */
    public boolean matches(int slot, ItemStack stack) {
        Entry entry = get(slot);
        return entry != null && ItemStack.matches(entry.stack(), stack);
    }

    public void put(int slot, ItemStack stack, @Nullable IPatternDetails patternDetails) {
        if (slot >= 0 && slot < entries.length) {
            entries[slot] = new Entry(stack.copy(), patternDetails);
        }
    }

    public record Entry(ItemStack stack, @Nullable IPatternDetails patternDetails) {
    }
}

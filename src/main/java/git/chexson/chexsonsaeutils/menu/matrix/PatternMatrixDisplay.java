/*
 * Chooses the icon shown for a stored pattern: the primary output of the decoded pattern when
 * there is one, otherwise a fresh single item of the pattern's own item. Decode results, including
 * null ones, can be memoised per slot in an optional cache that is consulted before decoding
 * again.
 */
package git.chexson.chexsonsaeutils.menu.matrix;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.items.misc.WrappedGenericStack;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternMatrixDisplay {
    private PatternMatrixDisplay() {
    }

    /** Computes the output icon for a stored pattern, falling back to the pattern item itself. */
    public static ItemStack displayStackFor(@Nullable DecodedPatternEntryCache decodedPatterns, int slot,
            ItemStack stored, @Nullable Level level) {
        if (stored.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // On a cache hit the stored details are reused, even when they are null because an earlier
        // decode failed or had no level.
        if (decodedPatterns != null && decodedPatterns.matches(slot, stored)) {
            DecodedPatternEntryCache.Entry entry = decodedPatterns.get(slot);
            return displayOf(entry == null ? null : entry.patternDetails(), stored);
        }

        // Without a level no decode is attempted, and the null result is still cached for this
        // slot and stack.
        IPatternDetails details = level == null ? null : PatternDetailsHelper.decodePattern(stored, level);
        if (decodedPatterns != null) {
            decodedPatterns.put(slot, stored, details);
        }
        return displayOf(details, stored);
    }

    private static ItemStack displayOf(@Nullable IPatternDetails details, ItemStack stored) {
        GenericStack output = details != null && !details.getOutputs().isEmpty() ? details.getPrimaryOutput() : null;
        if (output != null && output.what() != null) {
            AEKey key = output.what();
            // Item outputs become real stacks, while fluids and other keys are wrapped with an
            // amount of 0.
            ItemStack displayed = key instanceof AEItemKey itemKey ? itemKey.toStack()
                    : WrappedGenericStack.wrap(key, 0);
            if (!displayed.isEmpty()) {
                return displayed;
            }
        }
        // The fallback is a count-1 stack of the same item, without the stored stack's count or
        // components.
        return new ItemStack(stored.getItem());
    }
}

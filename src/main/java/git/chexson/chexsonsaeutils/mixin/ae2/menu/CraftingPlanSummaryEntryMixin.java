/*
 * Attaches a list of BigInteger pattern run counts to each CraftingPlanSummaryEntry, read and
 * written through EnhancedCraftingPlanSummaryEntry.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingPlanSummaryEntry;

import java.math.BigInteger;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Confirm list rows carry their exact pattern run counts beside AE2's long amounts. */
@Mixin(value = CraftingPlanSummaryEntry.class, remap = false)
public abstract class CraftingPlanSummaryEntryMixin implements EnhancedCraftingPlanSummaryEntry {
    /**
     * Empty until set, so rows never given counts read an empty list rather than null.
     */
    @Unique
    private List<BigInteger> chexsonsaeutils$patternTimes = List.of();

    @Override
    public List<BigInteger> chexsonsaeutils$patternTimes() {
        return chexsonsaeutils$patternTimes;
    }

    @Override
    public void chexsonsaeutils$setPatternTimes(List<BigInteger> times) {
        // List.copyOf stores an unmodifiable copy, so later edits to the caller's list do not
        // reach the row. It throws on a null list or on null elements.
        chexsonsaeutils$patternTimes = List.copyOf(times);
    }
}

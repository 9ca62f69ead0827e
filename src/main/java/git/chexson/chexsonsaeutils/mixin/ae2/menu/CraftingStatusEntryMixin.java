/*
 * Adds a blocked-amount long to each CraftingStatusEntry, read and written through
 * EnhancedCraftingStatusEntry.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.menu.me.crafting.CraftingStatusEntry;

import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingStatusEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** CPU status rows carry the amount currently blocked beside AE2's own amounts. */
@Mixin(value = CraftingStatusEntry.class, remap = false)
public abstract class CraftingStatusEntryMixin implements EnhancedCraftingStatusEntry {
    /**
     * Zero until set; the setter stores any value as given, with no range check.
     */
    @Unique
    private long chexsonsaeutils$blockedAmount;

    @Override
    public long chexsonsaeutils$blockedAmount() {
        return chexsonsaeutils$blockedAmount;
    }

    @Override
    public void chexsonsaeutils$setBlockedAmount(long amount) {
        chexsonsaeutils$blockedAmount = amount;
    }
}

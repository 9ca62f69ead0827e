/*
 * Getter and setter for a long blocked amount on a status entry.
 */
package git.chexson.chexsonsaeutils.crafting.status;

public interface EnhancedCraftingStatusEntry {
    long chexsonsaeutils$blockedAmount();

    void chexsonsaeutils$setBlockedAmount(long amount);
}

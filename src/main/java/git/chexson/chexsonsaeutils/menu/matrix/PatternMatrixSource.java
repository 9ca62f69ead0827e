/*
 * Describes what a pattern matrix host must supply: its inventory and slot count, a display stack
 * and status and reason codes per slot, and a detail version whose change makes sync resend slots.
 * It also supplies placement checks and a query search filling a match bitset; search terms
 * default to empty.
 */
package git.chexson.chexsonsaeutils.menu.matrix;

import appeng.api.inventories.InternalInventory;

import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchTerms;

import net.minecraft.world.item.ItemStack;

public interface PatternMatrixSource {
    InternalInventory patternMatrixInventory();

    int patternMatrixTotalSlots();

    ItemStack patternMatrixDisplayStack(int slot);

    int patternMatrixStatusCode(int slot);

    int patternMatrixReasonCode(int slot);

    long patternMatrixDetailVersion();

    default PatternMatrixSearchTerms patternMatrixSearchTerms(int slot) {
        return PatternMatrixSearchTerms.EMPTY;
    }

    boolean patternMatrixMayPlace(ItemStack stack);

    int patternMatrixSearchMatches(String query, long[] matchBits);
}

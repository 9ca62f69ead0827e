/*
 * Getter and setter for a list of BigInteger pattern times carried by a summary entry.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import java.math.BigInteger;
import java.util.List;

public interface EnhancedCraftingPlanSummaryEntry {
    List<BigInteger> chexsonsaeutils$patternTimes();

    void chexsonsaeutils$setPatternTimes(List<BigInteger> times);
}

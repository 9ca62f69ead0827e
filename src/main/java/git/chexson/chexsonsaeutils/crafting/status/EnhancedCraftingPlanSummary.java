/*
 * Accessors that let a plan summary carry a PlanGraph, an optional exact byte count that may be
 * null, and planning provenance as elapsed milliseconds plus a solver string.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import java.math.BigInteger;

import org.jetbrains.annotations.Nullable;

public interface EnhancedCraftingPlanSummary {
    PlanGraph chexsonsaeutils$graph();

    void chexsonsaeutils$setGraph(PlanGraph graph);

    @Nullable BigInteger chexsonsaeutils$exactBytes();

    void chexsonsaeutils$setExactBytes(BigInteger bytes);

    long chexsonsaeutils$planningMillis();

    String chexsonsaeutils$solver();

    void chexsonsaeutils$setProvenance(long millis, String solver);
}

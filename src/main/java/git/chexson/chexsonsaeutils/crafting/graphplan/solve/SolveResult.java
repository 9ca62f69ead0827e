/*
 * Carries the outcome of a graph-planning solve: a success holds a planning state and the final
 * amount, and a decline holds a reason, optionally with a shortage map and a ledger state.
 * finalAmount is the long view and exactFinalAmount the full-width view; the five-argument
 * constructor derives the exact amount from the long. hasShortage needs a non-empty shortage and a
 * state.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public record SolveResult(
        @Nullable GraphPlanningState state,
        long finalAmount,
        boolean simulation,
        @Nullable String declineReason,
        @Nullable Map<AEKey, PlanAmount> shortage,
        PlanAmount exactFinalAmount
) {
    public SolveResult(
            GraphPlanningState state,
            long finalAmount,
            boolean simulation,
            String declineReason,
            Map<AEKey, PlanAmount> shortage
    ) {
        // The exact amount is built from the long with PlanAmount.of, so results made from a long
        // carry matching values in both fields.
        this(state, finalAmount, simulation, declineReason, shortage, PlanAmount.of(finalAmount));
    }

    public static SolveResult success(GraphPlanningState state, long finalAmount, boolean simulation) {
        return new SolveResult(state, finalAmount, simulation, null, null);
    }

    public static SolveResult success(GraphPlanningState state, PlanAmount finalAmount, boolean simulation) {
        // The long field is derived with Ae2Amounts.toLong, while exactFinalAmount keeps the given
        // PlanAmount unchanged.
        return new SolveResult(state, Ae2Amounts.toLong(finalAmount), simulation, null, null, finalAmount);
    }

    public static SolveResult declined(String reason) {
        // A plain decline has no state, amount 0, is not a simulation and has no shortage, so
        // hasShortage is false for it.
        return new SolveResult(null, 0L, false, reason, null);
    }

    // 缺料结果：保留账本状态，并标记为仿真。
    public static SolveResult declinedShortage(
            String reason,
            Map<AEKey, PlanAmount> shortage,
            GraphPlanningState ledger,
            long finalAmount
    ) {
        // Map.copyOf takes an unmodifiable snapshot, so later edits to the caller's map don't
        // show, and it throws on null keys or values.
        return new SolveResult(ledger, finalAmount, true, reason, Map.copyOf(shortage));
    }

    public boolean hasShortage() {
        // The state check means a decline without a ledger never reports a shortage, even when it
        // has a non-empty map.
        return shortage != null && !shortage.isEmpty() && state != null;
    }

    public SolveResult withSimulation(boolean value) {
        // The exact amount is carried over instead of being recomputed from the long.
        return new SolveResult(state, finalAmount, value, declineReason, shortage, exactFinalAmount);
    }

    public boolean hasDeclined() {
        return declineReason != null;
    }
}

/*
 * Describes how one planning attempt ended. A handled attempt carries a plan. A declined one
 * carries a reason, and optionally either the solver's SolveResult ledger or the
 * GraphPlanningBudget phase whose budget ran out. Each factory fills just its own fields and
 * leaves the rest null.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.engine;

import appeng.api.networking.crafting.ICraftingPlan;

import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphPlanningBudget;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.SolveResult;

import org.jetbrains.annotations.Nullable;

public record PlanningAttemptResult(
        boolean handled,
        @Nullable ICraftingPlan plan,
        @Nullable String declineReason,
        @Nullable GraphPlanningBudget.Phase budgetExhaustedPhase,
        @Nullable SolveResult declinedLedger) {

    public static PlanningAttemptResult handled(ICraftingPlan plan) {
        return new PlanningAttemptResult(true, plan, null, null, null);
    }

    public static PlanningAttemptResult declined(String reason) {
        return new PlanningAttemptResult(false, null, reason, null, null);
    }

    public static PlanningAttemptResult declinedWithLedger(SolveResult declined) {
        // The decline reason is read from the ledger itself, so declineReason() and
        // declinedLedger().declineReason() hold the same text.
        return new PlanningAttemptResult(false, null, declined.declineReason(), null, declined);
    }

    public static PlanningAttemptResult budgetExhausted(String reason, GraphPlanningBudget.Phase phase) {
        return new PlanningAttemptResult(false, null, reason, phase, null);
    }
}

/*
 * Runs the graph planner for one crafting request on one grid and keeps the outcome. The session
 * is built on first use from the grid's crafting service, the given stock and the grid's storage
 * inventory. It is then reused by solve, solveRecursive, graphCycleKind and terminalShortagePlan.
 * Solving runs at most once per kernel, and afterwards both solve methods return the stored plan.
 * A declined attempt is kept so that terminalShortagePlan can turn it into a shortage plan.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanPostProcessor;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.PlanningAttemptResult;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

final class RecursivePlanningKernel {
    private final Level level;
    private final IGrid grid;
    private final ICraftingSimulationRequester requester;
    private final GenericStack output;
    private final CalculationStrategy strategy;
    private final long budgetMillis;
    private final KeyCounter stock;
    private final long requestedAmount;

    @Nullable private GraphPlanningSession session;
    @Nullable private ICraftingPlan plan;
    @Nullable private PlanningAttemptResult decline;
    /**
     * Set only after an attempt completes without throwing, so an attempt that threw runs again on
     * the next call.
     */
    private boolean solved;

    RecursivePlanningKernel(
            Level level,
            IGrid grid,
            ICraftingSimulationRequester requester,
            GenericStack output,
            CalculationStrategy strategy,
            long budgetMillis,
            KeyCounter stock
    ) {
        this.level = level;
        this.grid = grid;
        this.requester = requester;
        this.output = output;
        this.strategy = strategy;
        this.budgetMillis = budgetMillis;
        this.stock = stock;
        // The amount is read once here, so every solve uses the amount the request had when the
        // kernel was made.
        this.requestedAmount = output.amount();
    }

    boolean hasSession() {
        return session != null;
    }

    /**
     * Builds the session as a side effect if none exists yet.
     */
    CraftGraph.CycleKind graphCycleKind() {
        return session().graph().cycleKind();
    }

    GraphPlanningSession session() {
        if (session == null) {
            session = GraphPlanningEngine.createSession(
                    grid.getCraftingService(),
                    stock,
                    output.what(),
                    strategy,
                    budgetMillis,
                    level,
                    true,
                    grid.getStorageService().getInventory(),
                    grid);
        }
        return session;
    }

    @Nullable
    ICraftingPlan solve() {
        return solve("graph", false);
    }

    @Nullable
    ICraftingPlan solveRecursive() {
        return solve("recursive", true);
    }

    /**
     * The first completed call fixes the result. A later call returns the same stored plan without
     * solving again, even with another label or recursiveRequired value.
     */
    @Nullable
    private ICraftingPlan solve(String attempt, boolean recursiveRequired) {
        if (!solved) {
            long startNanos = System.nanoTime();
            // Diagnostics buffer for the whole attempt and are written out only when it is not
            // handled.
            GraphDiagnostics.begin();
            PlanningAttemptResult result;
            try {
                GraphPlanningSession planningSession = session();
                // The first run always enforces the budget. The session then decides, from
                // recursiveRequired and that result, whether to run again exempt from the budget,
                // and the second result replaces the first.
                result = planningSession.solve(requestedAmount, GraphPlanningSession.BudgetPolicy.ENFORCED);
                if (planningSession.shouldRetryWithoutBudget(recursiveRequired, result)) {
                    result = planningSession.solve(requestedAmount, GraphPlanningSession.BudgetPolicy.EXEMPT);
                }
                PlanningLevelRouter.logGraphAttemptOutcome(attempt,
                        output, result, startNanos, planningSession.budget());
                if (!result.handled()) {
                    GraphDiagnostics.dumpAndClear("Graph planning " + attempt + " not handled: "
                            + output.what() + " x " + output.amount());
                }
            } finally {
                // end runs even when solving throws, so diagnostics never stay open past this
                // attempt.
                GraphDiagnostics.end();
            }
            // A declined result leaves plan null and is kept in decline; a handled result stores
            // its plan.
            plan = result.handled() ? result.plan() : null;
            if (!result.handled()) {
                decline = result;
            }
            solved = true;
        }
        return plan;
    }

    /**
     * Returns null until a solve has declined. The declined solve has already created the session,
     * which supplies the graph for the shortage plan.
     */
    @Nullable
    ICraftingPlan terminalShortagePlan() {
        PlanningAttemptResult decline = this.decline;
        if (decline == null || session == null) {
            return null;
        }
        return GraphPlanPostProcessor.shortagePlan(decline, session.graph());
    }
}

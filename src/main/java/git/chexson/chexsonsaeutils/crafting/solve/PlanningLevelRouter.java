/*
 * Decides whether a crafting request should go to graph planning and writes the log lines for each
 * graph attempt, crash or native fallback. shouldUseGraphPlanning gates on a grid, two config
 * switches and an active parallel CPU on that grid. graphBudgetMillis reads the time budget from
 * config. The logging methods share one request format, "what x amount", and one plan description
 * built by describe. When an attempt was handled, logGraphOutcome also records the plan's
 * provenance before logging.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.ParallelCpuProvider;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphPlanningBudget;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.PlanningAttemptResult;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class PlanningLevelRouter {
    static final Logger LOGGER = LogUtils.getLogger();

    private PlanningLevelRouter() {
    }

    /**
     * All checks must pass, and the cheap null and config checks run before the node scan.
     */
    public static boolean shouldUseGraphPlanning(@Nullable IGrid grid) {
        if (grid == null) {
            return false;
        }
        if (!ChexsonsaeutilsCompatibilityConfig.featureEnabled(
                ChexsonsaeutilsCompatibilityConfig.GRAPH_PLANNING_ENABLED,
                "graphPlanningEnabled")) {
            return false;
        }
        if (!ChexsonsaeutilsCompatibilityConfig.featureEnabled(
                ChexsonsaeutilsCompatibilityConfig.PARALLEL_CRAFTING_CPU_ENABLED,
                "parallelCraftingCpuEnabled")) {
            return false;
        }
        return hasActiveParallelCpu(grid);
    }

    public static long graphBudgetMillis() {
        return ChexsonsaeutilsCompatibilityConfig.intValue(
                ChexsonsaeutilsCompatibilityConfig.GRAPH_PLANNING_BUDGET_MILLIS);
    }

    /**
     * Scans the grid nodes for an owner that is a ParallelCpuProvider able to take parallel jobs,
     * and stops at the first one. Any runtime exception during the scan is logged and treated as
     * no such CPU, so planning goes native instead of failing.
     */
    public static boolean hasActiveParallelCpu(IGrid grid) {
        try {
            for (IGridNode node : grid.getNodes()) {
                if (node != null && node.getOwner() instanceof ParallelCpuProvider provider
                        && provider.canProcessParallelCpuJobs()) {
                    return true;
                }
            }
        } catch (RuntimeException failure) {
            LOGGER.warn("Parallel CPU capability detection failed, falling back to native planning", failure);
            return false;
        }
        return false;
    }

    /**
     * Overload with no requester: provenance is still tagged for a handled result, but nothing is
     * published for a player.
     */
    public static void logGraphOutcome(
            GenericStack output,
            CalculationStrategy strategy,
            PlanningAttemptResult result,
            long startNanos,
            @Nullable GraphPlanningBudget budget
    ) {
        logGraphOutcome(output, strategy, result, startNanos, budget, null);
    }

    public static void logGraphOutcome(
            GenericStack output,
            CalculationStrategy strategy,
            PlanningAttemptResult result,
            long startNanos,
            @Nullable GraphPlanningBudget budget,
            @Nullable ICraftingSimulationRequester requester
    ) {
        // Only a handled result carries a plan to tag. The outcome line is logged in every case
        // under the default graph label.
        if (result.handled()) {
            PlanningProvenance.tag(result.plan(), PlanningProvenance.GRAPH, startNanos, requester);
        }
        describeOutcome(null, output, result, startNanos, budget);
    }

    /**
     * Logs under a caller-chosen label and, unlike logGraphOutcome, does not tag provenance.
     */
    public static void logGraphAttemptOutcome(
            @Nullable String attempt,
            GenericStack output,
            PlanningAttemptResult result,
            long startNanos,
            @Nullable GraphPlanningBudget budget
    ) {
        describeOutcome(attempt, output, result, startNanos, budget);
    }

    private static void describeOutcome(
            @Nullable String attempt,
            GenericStack output,
            PlanningAttemptResult result,
            long startNanos,
            @Nullable GraphPlanningBudget budget
    ) {
        String request = output.what() + " x " + output.amount();
        // startNanos is a System.nanoTime() instant, so this yields the wall time since the start.
        long millis = (System.nanoTime() - startNanos) / 1_000_000L;
        // There are three outcomes. A handled result logs timings and plan details, a budget
        // exhaustion names the phase that ran out, and anything else logs the decline reason.
        if (result.handled()) {
            String phases = "";
            if (budget != null) {
                long compileNanos = budget.phaseNanos(GraphPlanningBudget.Phase.COMPILE);
                long solveNanos = budget.phaseNanos(GraphPlanningBudget.Phase.SOLVE);
                long convertNanos = budget.phaseNanos(GraphPlanningBudget.Phase.CONVERT);
                long retentionNanos = budget.phaseNanos(GraphPlanningBudget.Phase.RETENTION);
                // The convert phase may still be running when this is logged, so its in-progress
                // time is added to the finished convert time.
                convertNanos += budget.currentPhaseNanos(GraphPlanningBudget.Phase.CONVERT);
                // Other is the part of the total that the four phases do not account for, clamped
                // at zero in case the phase times add up to more than the measured total. A 120 ms
                // total with phases of 40, 50, 20 and 5 ms gives other 5 ms.
                long otherMillis = Math.max(0L,
                        millis
                                - (compileNanos + solveNanos + convertNanos + retentionNanos) / 1_000_000L);
                phases = " (compile %d / solve %d / convert %d / retention %d / other %d ms)"
                        .formatted(compileNanos / 1_000_000L, solveNanos / 1_000_000L,
                                convertNanos / 1_000_000L, retentionNanos / 1_000_000L, otherMillis);
            }
            LOGGER.info("Graph planning[{}] handled: {}, took {} ms{}, plan {{{}}}",
                    attemptLabel(attempt), request, millis, phases, describe(result.plan()));
        } else if (result.budgetExhaustedPhase() != null) {
            LOGGER.info("Graph planning[{}] budget exhausted during {}: {}, took {} ms, falling back",
                    attemptLabel(attempt), result.budgetExhaustedPhase(), request, millis);
        } else {
            LOGGER.info("Graph planning[{}] declined ({}): {}, took {} ms, falling back",
                    attemptLabel(attempt), result.declineReason(), request, millis);
        }
    }

    private static String attemptLabel(@Nullable String attempt) {
        return attempt == null ? "graph" : attempt;
    }

    /**
     * String.valueOf turns a null message into "null", and a message longer than 200 characters is
     * cut to its first 200, so each crash stays one short line.
     */
    public static void logGraphCrash(GenericStack output, RuntimeException failure) {
        String message = String.valueOf(failure.getMessage());
        LOGGER.info("Graph planning crashed ({}: {}): {}, falling back",
                failure.getClass().getSimpleName(),
                message.length() > 200 ? message.substring(0, 200) : message,
                output.what() + " x " + output.amount());
    }

    /**
     * Returns the plan unchanged so the call can wrap a return expression. startNanos is a
     * System.nanoTime() instant.
     */
    public static ICraftingPlan logFallbackPlan(GenericStack output, ICraftingPlan plan, long startNanos) {
        LOGGER.info("Graph fallback (native): {}, took {} ms, plan {{{}}}",
                output.what() + " x " + output.amount(),
                (System.nanoTime() - startNanos) / 1_000_000L,
                describe(plan));
        return plan;
    }

    /**
     * Reports both the byte count resolved by WideAmountPlanCarrier and the plan's own bytes()
     * value, so the two can be compared in the log.
     */
    private static String describe(@Nullable ICraftingPlan plan) {
        if (plan == null) {
            return "null";
        }
        GenericStack output = plan.finalOutput();
        return "bytes=" + WideAmountPlanCarrier.resolveBytes(plan).exactValue()
                + ", ae2Bytes=" + plan.bytes()
                + ", simulate=" + plan.simulation()
                + ", multiplePaths=" + plan.multiplePaths()
                + ", finalOutput=" + (output == null ? "null" : output.what() + " x " + output.amount())
                + ", planClass=" + plan.getClass().getName()
                + ", missing=" + describeMissing(plan);
    }

    /**
     * Lists at most eight missing entries, then a count of the rest. With ten entries the result
     * is eight "key x amount" items followed by ", ...(+2)".
     */
    private static String describeMissing(ICraftingPlan plan) {
        KeyCounter missing = plan.missingItems();
        if (missing == null || missing.isEmpty()) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder("[");
        int shown = 0;
        for (Object2LongMap.Entry<AEKey> entry : missing) {
            // After the increment, shown counts the entries visited so far including this one. The
            // separator goes before every entry after the first, and the ninth visit becomes the
            // overflow marker.
            if (shown++ > 0) {
                sb.append(", ");
            }
            if (shown > 8) {
                sb.append("...(+").append(missing.size() - 8).append(')');
                break;
            }
            sb.append(entry.getKey()).append(" x ").append(entry.getLongValue());
        }
        return sb.append(']').toString();
    }
}

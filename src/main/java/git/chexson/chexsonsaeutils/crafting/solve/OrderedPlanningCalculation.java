/*
 * Runs a crafting-plan request by trying planning algorithms in a configured order. If no attempt
 * is selected, it falls back to AE2's native calculation. At construction it snapshots network
 * stock into a recursive planning kernel, which graph and recursive attempts then share. The
 * selector calls isEligible and runAttempt for each algorithm. The chosen plan may be swapped for
 * a recursive plan when the craft graph has a cycle. Its simulation flag, multiple-path flag and
 * missing items are then copied into this object, tagged with provenance for the requester, and
 * logged.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingCalculation;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.material.PlanGrossAudit;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgress;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressContext;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressImpl;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressSource;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursivePlanContract;

import java.util.List;

import net.minecraft.world.level.Level;

import org.slf4j.Logger;

/** Runs the configured planning algorithms in order and returns the first acceptable plan. */
public final class OrderedPlanningCalculation extends CraftingCalculation implements PlanningProgressSource {

    /**
     * Receives phase reports, such as "NATIVE" from runAe2Native, while run holds the progress
     * context open; planningProgress exposes the same instance.
     */
    private final PlanningProgressImpl progress = new PlanningProgressImpl();

    @Override
    public PlanningProgress planningProgress() {
        return progress;
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Level level;
    private final IGrid grid;
    private final ICraftingSimulationRequester requester;
    private final GenericStack output;
    private final CalculationStrategy strategy;
    /**
     * An immutable copy, so later changes to the caller's list cannot alter selection.
     */
    private final List<PlanningAlgorithmId> order;
    private final boolean graphEligible;
    private final long graphBudgetMillis;
    private final long requestStartNanos;
    private final RecursivePlanningKernel recursiveKernel;

    /**
     * Holds the final state that updateFinalState copies from the chosen plan; until run completes
     * these stay empty and false.
     */
    private final KeyCounter missing = new KeyCounter();
    private boolean simulation;
    private boolean multiplePaths;

    public OrderedPlanningCalculation(Level level,
                                      IGrid grid,
                                      ICraftingSimulationRequester requester,
                                      GenericStack output,
                                      CalculationStrategy strategy) {
        this(level, grid, requester, output, strategy, System.nanoTime());
    }

    public OrderedPlanningCalculation(Level level,
                                      IGrid grid,
                                      ICraftingSimulationRequester requester,
                                      GenericStack output,
                                      CalculationStrategy strategy,
                                      long requestStartNanos) {
        // Reads the global algorithm order and parses each id. An unknown id throws
        // IllegalStateException here, before any planning starts.
        this(level, grid, requester, output, strategy,
            PlanningAlgorithmOrderService.global().snapshot().order().stream()
                .map(id -> PlanningAlgorithmId.parse(id)
                    .orElseThrow(() -> new IllegalStateException("Unknown planning algorithm ID: " + id)))
                .toList(),
            PlanningLevelRouter.shouldUseGraphPlanning(grid),
            PlanningLevelRouter.graphBudgetMillis(),
            requestStartNanos);
    }

    /**
     * Uses the current time as the request start, for callers that supply the order and graph
     * settings directly.
     */
    OrderedPlanningCalculation(Level level,
                               IGrid grid,
                               ICraftingSimulationRequester requester,
                               GenericStack output,
                               CalculationStrategy strategy,
                               List<PlanningAlgorithmId> order,
                               boolean graphEligible,
                               long graphBudgetMillis) {
        this(level, grid, requester, output, strategy, order, graphEligible, graphBudgetMillis, System.nanoTime());
    }

    OrderedPlanningCalculation(Level level,
                               IGrid grid,
                               ICraftingSimulationRequester requester,
                               GenericStack output,
                               CalculationStrategy strategy,
                               List<PlanningAlgorithmId> order,
                               boolean graphEligible,
                               long graphBudgetMillis,
                               long requestStartNanos) {
        super(level, grid, requester, output, strategy);
        this.level = level;
        this.grid = grid;
        this.requester = requester;
        this.output = output;
        this.strategy = strategy;
        this.order = List.copyOf(order);
        this.graphEligible = graphEligible;
        this.graphBudgetMillis = graphBudgetMillis;
        this.requestStartNanos = requestStartNanos;
        // The kernel receives the stock snapshot taken now, so graph and recursive attempts plan
        // against network contents as of construction, not as of run.
        this.recursiveKernel = new RecursivePlanningKernel(
            level,
            grid,
            requester,
            output,
            strategy,
            this.graphBudgetMillis,
            networkStockSnapshot(grid));
    }

    @Override
    public ICraftingPlan run() {
        // Try-with-resources closes the progress scope even when planning throws.
        try (var scope = PlanningProgressContext.open(progress)) {
            return runTracked();
        }
    }

    private ICraftingPlan runTracked() {
        var selected = OrderedPlanningSelector.select(order, this::isEligible, this::runAttempt);
        // No algorithm was selected. The solver name is taken from the plan's actual type, because
        // keepRingSeed may have swapped the native plan for a recursive one.
        if (selected == null) {
            ICraftingPlan plan = keepRingSeed(runAe2Native());
            updateFinalState(plan);
            String solver = plan instanceof RecursivePlanContract ? "graph" : "native";
            PlanningProvenance.tag(plan, solver, requestStartNanos, requester);
            logSelectedPlan(plan, solver + "(no-selection)");
            return plan;
        }
        ICraftingPlan plan = keepRingSeed(selected.value());
        PlanningAlgorithmId algorithm = selected.algorithm();
        // A reference comparison: a different object means keepRingSeed substituted the recursive
        // plan, so provenance reports graph even when NATIVE was selected.
        if (plan != selected.value()) {
            algorithm = PlanningAlgorithmId.GRAPH;
        }
        updateFinalState(plan);
        tagActualAlgorithm(plan, algorithm, requestStartNanos);
        logSelectedPlan(plan, algorithm.name());
        return plan;
    }

    private void logSelectedPlan(ICraftingPlan plan, String algorithm) {
        LOGGER.info(
            "Ordered planning selected: output={}, algorithm={}, plan={}, contract={}, patterns={}, simulation={}, missing={} {} missingKeys={}",
            plan.finalOutput(),
            algorithm,
            plan.getClass().getSimpleName(),
            plan instanceof RecursivePlanContract contract
                && contract.chexsonsaeutils$usesDyeableRecursivePlanning(),
            plan.patternTimes().size(),
            plan.simulation(),
            plan.missingItems().size(),
            PlanGrossAudit.gross(plan),
            describeMissing(plan));
    }

    /**
     * Lists at most six entries and skips null keys. For example, eight missing keys give six "key
     * x count" items, then "...(more)". A null or empty counter gives "[]".
     */
    private static String describeMissing(ICraftingPlan plan) {
        KeyCounter missing = plan.missingItems();
        if (missing == null || missing.isEmpty()) {
            return "[]";
        }
        StringBuilder described = new StringBuilder("[");
        int listed = 0;
        for (var entry : missing) {
            if (entry.getKey() == null) {
                continue;
            }
            if (listed >= 6) {
                described.append("...(more)");
                break;
            }
            if (listed > 0) {
                described.append(", ");
            }
            described.append(entry.getKey()).append(" x ").append(entry.getLongValue());
            listed++;
        }
        return described.append(']').toString();
    }

    /**
     * Plans already carrying the recursive contract pass through unchanged. Otherwise the kernel's
     * recursive solution replaces the plan only when a session exists and its graph has a cycle.
     * That solution must also be non-null and not a simulation, or the original plan is kept.
     */
    private ICraftingPlan keepRingSeed(ICraftingPlan plan) {
        if (plan instanceof RecursivePlanContract) {
            return plan;
        }
        if (!recursiveKernel.hasSession() || recursiveKernel.graphCycleKind() == CraftGraph.CycleKind.NONE) {
            return plan;
        }
        ICraftingPlan recursive = recursiveKernel.solveRecursive();
        return recursive == null || recursive.simulation() ? plan : recursive;
    }

    /**
     * The reset comes before addAll, so missing items from an earlier plan do not accumulate.
     */
    private void updateFinalState(ICraftingPlan plan) {
        this.simulation = plan.simulation();
        this.multiplePaths = plan.multiplePaths();
        this.missing.reset();
        this.missing.addAll(plan.missingItems());
    }

    /**
     * GRAPH eligibility was fixed at construction by the router. NATIVE is always eligible.
     */
    private boolean isEligible(PlanningAlgorithmId algorithm) {
        return switch (algorithm) {
            case GRAPH -> graphEligible;
            case NATIVE -> true;
        };
    }

    /**
     * GRAPH is handled first. For NATIVE, a cyclic graph hands planning to the recursive solver.
     * If that returns null, the kernel's terminal shortage plan is returned in its place.
     */
    private ICraftingPlan runAttempt(PlanningAlgorithmId algorithm) {
        if (algorithm == PlanningAlgorithmId.GRAPH) {
            return runGraphAttempt();
        }
        if (recursiveCycleDetected()) {
            ICraftingPlan recursive = runRecursiveAttempt();
            if (recursive == null && algorithm == PlanningAlgorithmId.NATIVE) {
                return recursiveKernel.terminalShortagePlan();
            }
            return recursive;
        }
        return switch (algorithm) {
            // GRAPH already returned above; this branch only keeps the switch exhaustive over the
            // enum.
            case GRAPH -> throw new IllegalStateException("handled above");
            case NATIVE -> runAe2Native();
        };
    }

    /**
     * An acyclic graph uses the kernel's normal solve. Any cycle kind other than NONE goes to the
     * recursive solver.
     */
    private ICraftingPlan runGraphAttempt() {
        CraftGraph graph = recursiveKernel.session().graph();
        return graph.cycleKind() == CraftGraph.CycleKind.NONE
            ? recursiveKernel.solve()
            : runRecursiveAttempt();
    }

    private boolean recursiveCycleDetected() {
        return recursiveKernel.session().graph().cycleKind() != CraftGraph.CycleKind.NONE;
    }

    private ICraftingPlan runRecursiveAttempt() {
        return recursiveKernel.solveRecursive();
    }

    /**
     * Copies only positive amounts from the storage service's cached inventory. Entries of zero or
     * less are left out.
     */
    private static KeyCounter networkStockSnapshot(IGrid grid) {
        KeyCounter stock = new KeyCounter();
        for (var entry : grid.getStorageService().getCachedInventory()) {
            if (entry.getLongValue() > 0L) {
                stock.add(entry.getKey(), entry.getLongValue());
            }
        }
        return stock;
    }

    private ICraftingPlan runAe2Native() {
        // Reports the native phase to progress before the possibly long AE2 calculation.
        progress.phase("NATIVE");
        // Builds a fresh AE2 CraftingCalculation with this request's arguments and runs it
        // directly.
        return new CraftingCalculation(level, grid, requester, output, strategy).run();
    }

    /**
     * Maps the algorithm to the same solver names used in the no-selection path, "graph" and
     * "native".
     */
    private void tagActualAlgorithm(ICraftingPlan plan, PlanningAlgorithmId algorithm, long startNanos) {
        String solver = switch (algorithm) {
            case GRAPH -> "graph";
            case NATIVE -> "native";
        };
        PlanningProvenance.tag(plan, solver, startNanos, requester);
    }

    /**
     * Reflects the last plan passed to updateFinalState, and is false before run.
     */
    @Override
    public boolean isSimulation() { return simulation; }

    public AEKey getOutput() { return output.what(); }

    /**
     * Returns the live counter, which updateFinalState clears and refills.
     */
    public KeyCounter getMissingItems() { return missing; }

    public boolean hasMultiplePaths() { return multiplePaths; }

    // Simulated-time calculation budget is not used by OrderedPlanningCalculation.
    public boolean simulateFor(int micros) { return false; }
}

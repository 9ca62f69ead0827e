/*
 * A session builds its graph once. The budget enters COMPILE, an optional replay capture starts,
 * the CraftGraph is compiled, and a supply truth from grid, stock and storage is attached. Each
 * planning attempt then reuses that graph through the SOLVE, reconcile, optional RETENTION and
 * CONVERT steps. Each attempt yields a handled, declined, ledger-declined or budget-exhausted
 * PlanningAttemptResult. One GraphPlanningBudget is shared by every attempt, and the phase it last
 * entered names the phase in an exhaustion result. shouldRetryWithoutBudget tells callers when an
 * EXEMPT rerun is worthwhile.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.engine;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphPlanningBudget;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphCompiler;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.GraphPlanningState;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.LinearPlanner;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.MaterialClosureGate;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.PlanningOverflowException;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.SolveResult;
import git.chexson.chexsonsaeutils.crafting.material.PlanGrossAudit;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.crafting.plan.PatternRosterReadout;

import java.util.List;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Graph planning session — the engine taken apart into explicit stages.
 *
 * <p>{@link #create} performs the one-shot work: compile the crafting graph and attach the
 * supply truth. {@link #solve} then runs a planning attempt against that graph under the
 * session budget.
 */
public final class GraphPlanningSession {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The graph is fixed at creation. Every attempt, at any amount or policy, plans against it.
     */
    private final CraftGraph graph;
    private final CalculationStrategy strategy;
    private final GraphPlanningBudget budget;
    private final boolean retentionEnabled;
    @Nullable
    private final MEStorage storage;
    @Nullable
    private final ICraftingService craftingService;
    @Nullable
    private final Level planningLevel;
    @Nullable
    private final IGrid planningGrid;
    /**
     * This is non-null only when GraphPlanCapture.begin returned a capture. In that case its
     * service replaces the crafting service for compilation, and long-sized requests are written
     * to it.
     */
    @Nullable
    private final GraphPlanCapture capture;

    private GraphPlanningSession(
            CraftGraph graph,
            CalculationStrategy strategy,
            GraphPlanningBudget budget,
            boolean retentionEnabled,
            @Nullable GraphPlanCapture capture,
            @Nullable MEStorage storage,
            @Nullable ICraftingService craftingService,
            @Nullable IGrid planningGrid,
            @Nullable Level planningLevel
    ) {
        this.graph = graph;
        this.strategy = strategy;
        this.budget = budget;
        this.retentionEnabled = retentionEnabled;
        this.capture = capture;
        this.storage = storage;
        this.craftingService = craftingService;
        this.planningGrid = planningGrid;
        this.planningLevel = planningLevel;
    }

    /**
     * This overload passes no storage and no grid. Reconciliation then returns results unchanged,
     * and supply truth is captured without those sources.
     */
    public static GraphPlanningSession create(
            ICraftingService craftingService,
            KeyCounter networkStock,
            AEKey target,
            CalculationStrategy strategy,
            GraphPlanningBudget budget,
            @Nullable Level planningLevel,
            boolean retentionEnabled) {
        return create(craftingService, networkStock, target, strategy, budget, planningLevel, retentionEnabled, null, null);
    }

    public static GraphPlanningSession create(
            ICraftingService craftingService,
            KeyCounter networkStock,
            AEKey target,
            CalculationStrategy strategy,
            GraphPlanningBudget budget,
            @Nullable Level planningLevel,
            boolean retentionEnabled,
            @Nullable MEStorage storage,
            @Nullable IGrid planningGrid
    ) {
        // The same level serves both graph compilation and the session.
        return create(craftingService, networkStock, target, strategy, budget, planningLevel, retentionEnabled, storage, planningGrid, planningLevel);
    }

    /**
     * The level argument feeds capture and compilation, while planningLevel is only stored on the
     * session. The shorter overloads pass one level for both.
     */
    public static GraphPlanningSession create(
            ICraftingService craftingService,
            KeyCounter networkStock,
            AEKey target,
            CalculationStrategy strategy,
            GraphPlanningBudget budget,
            @Nullable Level level,
            boolean retentionEnabled,
            @Nullable MEStorage storage,
            @Nullable IGrid planningGrid,
            @Nullable Level planningLevel
    ) {
        // The budget is only marked with the COMPILE phase here; no check runs, so compilation
        // itself cannot raise an exhaustion.
        budget.enter(GraphPlanningBudget.Phase.COMPILE);
        GraphPlanCapture capture = GraphPlanCapture.begin(
                craftingService,
                networkStock,
                target,
                level
        );
        // When a capture is active, its service is compiled against, so the compiled graph and the
        // recorded replay share one source.
        CraftGraph graph = GraphCompiler.compile(
                capture != null ? capture.service() : craftingService,
                networkStock,
                target,
                level
        );
        // The supply truth is stored on the graph, and supplyTruth() reads it back from there. It
        // is logged only when it holds something.
        PlanningSupplyTruth supplyTruth = PlanningSupplyTruth.capture(planningGrid, networkStock, storage);
        graph.attachSupplyTruth(supplyTruth);
        if (!supplyTruth.isEmpty()) {
            LOGGER.info(
                    "Graph planning wide supply truth: target={} sources={} wideKeys={} supply={}",
                    target,
                    supplyTruth.wideSourceCount(),
                    supplyTruth.wideKeyCount(),
                    supplyTruth.wideSupplies()
            );
        }
        if (GraphDiagnostics.active()) {
            GraphDiagnostics.log("compile probe target=%s decline=%s craftingForTarget=%d "
                            + "rootProducers=%d rootRoutes=%d",
                    target, graph.declineReason(), graph.craftingForTargetCount(),
                    graph.producersByOutput().getOrDefault(target, List.of()).size(),
                    graph.rootRoutesCount());
        }
        return new GraphPlanningSession(
                graph,
                strategy,
                budget,
                retentionEnabled,
                capture,
                storage,
                craftingService,
                planningGrid,
                planningLevel
        );
    }

    public CraftGraph graph() {
        return graph;
    }

    public PlanningSupplyTruth supplyTruth() {
        return graph.supplyTruth();
    }

    public GraphPlanningBudget budget() {
        return budget;
    }

    /**
     * Retry is considered only when recursion is required or the graph has a cycle. Then an
     * attempt qualifies if it was not handled, has no plan, or its plan is a simulation. An
     * acyclic graph with recursiveRequired=false always gets false, whatever the attempt.
     */
    public boolean shouldRetryWithoutBudget(boolean recursiveRequired, PlanningAttemptResult attempt) {
        if (!recursiveRequired && graph.cycleKind() == CraftGraph.CycleKind.NONE) {
            return false;
        }
        return !attempt.handled() || attempt.plan() == null || attempt.plan().simulation();
    }

    /**
     * One ledger solve through {@link LinearPlanner}; the budget is passed only when enforced.
     * Overflow surfaces as {@link PlanningOverflowException}, budget breach as
     * {@link GraphPlanningBudget.BudgetExhaustedException} — the caller catches both.
     */
    private SolveResult solveLedger(CraftGraph graph, PlanAmount requestedAmount, boolean enforceBudget) {
        // The lexicographic flag is read from config on every solve, not at session creation.
        boolean lexicographic = ChexsonsaeutilsCompatibilityConfig.featureEnabled(
                ChexsonsaeutilsCompatibilityConfig.GRAPH_PLANNING_LEXICOGRAPHIC,
                "graphPlanningLexicographic"
        );
        // Passing null disables budget checks inside the solver for EXEMPT runs.
        return LinearPlanner.solve(graph, strategy, requestedAmount, lexicographic, enforceBudget ? budget : null);
    }

    /** A single planning run under the enforced budget. */
    public PlanningAttemptResult solve(long requestedAmount) {
        return solve(requestedAmount, BudgetPolicy.ENFORCED);
    }

    public PlanningAttemptResult solve(long requestedAmount, BudgetPolicy policy) {
        return planOnce(PlanAmount.of(requestedAmount), policy);
    }

    public PlanningAttemptResult solve(PlanAmount requestedAmount, BudgetPolicy policy) {
        return planOnce(requestedAmount, policy);
    }

    private PlanningAttemptResult planOnce(PlanAmount requestedAmount, BudgetPolicy policy) {
        // Replay files only hold long root requests, so a wide amount is logged and skipped rather
        // than captured.
        if (capture != null) {
            if (requestedAmount.isFast()) {
                capture.writeAsync(requestedAmount.fastValue());
            } else {
                LOGGER.warn("当前回放文件仅支持 long 根请求，跳过捕获宽域订单 {}", requestedAmount);
            }
        }

        boolean enforceBudget = policy == BudgetPolicy.ENFORCED;
        CraftGraph planGraph = graph;
        try {
            // The phase is entered under both policies so that an exhaustion names the right step.
            // Only ENFORCED calls check().
            budget.enter(GraphPlanningBudget.Phase.SOLVE);
            if (enforceBudget) {
                budget.check();
            }
            SolveResult result = solveLedger(planGraph, requestedAmount, enforceBudget);
            // A decline carrying a shortage ledger keeps the full result, which
            // GraphPlanPostProcessor.shortagePlan can later turn into a simulation plan. Other
            // declines carry only the reason.
            if (result.declineReason() != null) {
                return result.hasShortage()
                        ? PlanningAttemptResult.declinedWithLedger(result)
                        : PlanningAttemptResult.declined(result.declineReason());
            }
            logStageGross("solve", policy, requestedAmount, planGraph, result.state());
            // Reconciliation may clear the simulation flag once storage covers every missing key.
            result = GraphPlanPostProcessor.reconcileMissingWithStorage(result, storage, craftingService);
            logStageGross("reconcile", policy, requestedAmount, planGraph, result.state());

            if (retentionEnabled) {
                budget.enter(GraphPlanningBudget.Phase.RETENTION);
                if (enforceBudget) {
                    budget.check();
                }
                String retentionDecline = GraphPlanPostProcessor.applyRetention(result, planGraph, requestedAmount);
                if (retentionDecline != null) {
                    return PlanningAttemptResult.declined(retentionDecline);
                }
                // The flag is set back to simulation whenever missing is non-empty after
                // retention, even if reconciliation had cleared it.
                if (!result.state().missing().isEmpty()) {
                    result = result.withSimulation(true);
                }
                logStageGross("retention", policy, requestedAmount, planGraph, result.state());
            }

            budget.enter(GraphPlanningBudget.Phase.CONVERT);
            if (enforceBudget) {
                budget.check();
            }
            // The negative-value check runs before conversion, so a plan with negative exits is
            // never converted.
            String conversionDecline = GraphPlanPostProcessor.conversionDecline(result);
            if (conversionDecline != null) {
                GraphDiagnostics.log("graph.negativeExit decline amount=%s", requestedAmount);
                return PlanningAttemptResult.declined(conversionDecline);
            }
            // The convert-stage gross line is always logged, taken from the finished plan rather
            // than from the state.
            ICraftingPlan plan = GraphPlanPostProcessor.convert(result, planGraph);
            LOGGER.info(
                    "Graph planning gross: stage=convert policy={} amount={} patterns={} {}",
                    policy,
                    requestedAmount,
                    plan.patternTimes().size(),
                    PlanGrossAudit.gross(plan)
            );
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Graph planning pattern roster: {}",
                        PatternRosterReadout.formatLine("exit", PatternRosterReadout.universeAndTimes(plan))
                );
            }
            return PlanningAttemptResult.handled(plan);
        } catch (PlanningOverflowException failure) {
            return PlanningAttemptResult.declined("graph overflow");
        } catch (GraphPlanningBudget.BudgetExhaustedException failure) {
            return PlanningAttemptResult.budgetExhausted(
                    "graph planning budget exhausted during " + budget.phase(),
                    budget.phase()
            );
        }
    }

    private void logStageGross(String stage, BudgetPolicy policy, PlanAmount requestedAmount,
                               CraftGraph planGraph, @Nullable GraphPlanningState state) {
        if (state == null) {
            return;
        }
        // Solve and convert stages always log. Reconcile and retention log only while diagnostics
        // are active.
        if (!"solve".equals(stage) && !"convert".equals(stage) && !GraphDiagnostics.active()) {
            return;
        }
        KeyCounter usedItems = state.usedItems();
        // Balances come from the wide craft counts and used items. MaterialClosureGate explains
        // hole keys only when at least one exists.
        PlanGrossAudit.Balances balances = PlanGrossAudit.measure(state.craftsWide(), usedItems);
        List<AEKey> holes = PlanGrossAudit.holeKeys(balances);
        LOGGER.info(
                "Graph planning gross: stage={} policy={} amount={} patterns={} firings={} {}{}",
                stage,
                policy,
                requestedAmount,
                state.craftsWide().size(),
                state.craftsWide().total(),
                PlanGrossAudit.describe(balances, usedItems, state.emittedItems(), state.missingItems()),
                holes.isEmpty() ? "" : " gate=" + MaterialClosureGate.explainHoles(state, planGraph, holes)
        );
    }

    /**
     * ENFORCED checks the budget at each phase and hands it to the solver. EXEMPT still enters
     * phases but skips every check.
     */
    public enum BudgetPolicy {
        ENFORCED,
        EXEMPT
    }
}

/*
 * Plans an AE2 crafting request over a prebuilt CraftGraph by pushing demand down a tree of
 * request sites. A site draws matching stock or fuzzy variants from a GraphPlanningState, then
 * fires its pattern routes or ring macros, and a firing requests its inputs from child sites. A
 * failed branch throws a lightweight exception and rolls the state back to a journal mark, so a
 * route can be tried and discarded. The solve entries try the full amount first, then for
 * CRAFT_LESS the largest amount that still plans, and finally a simulation that records missing
 * items instead of failing. A memoized capacity upper bound skips attempts that cannot succeed,
 * and finished plans pass the material closure gate when it is enabled.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.KeyIndex;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftCounter;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideMath;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphPlanningBudget;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphInput;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphPattern;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphPatternFlows;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.RingMacro;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressContext;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressImpl;
import git.chexson.chexsonsaeutils.crafting.recursive.RingId;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.jetbrains.annotations.Nullable;

/**
 * Demand-driven crafting planner: a request walks a tree of sites, each trying its routes in order.
 */
public final class LinearPlanner {
    /**
     * Largest long request accepted when wide math is disabled; the value is 2^52.
     */
    public static final long MAX_AMOUNT = 1L << 52;
    /**
     * Read once when the class loads, so later changes to the setting are not seen. It caps
     * request nesting and the length of the chain walks below.
     */
    private static final int MAX_DEPTH = ChexsonsaeutilsCompatibilityConfig.graphPlanningMaxDepth();

    /**
     * No instances; all entry points are static.
     */
    private LinearPlanner() {}

    /**
     * Wide-request entry. Amounts that fit a long delegate to the long overload. Larger amounts
     * try the whole request, then (for CRAFT_LESS) the largest plannable amount found by
     * binary search, then a simulation of the whole request.
     */
    public static SolveResult solve(CraftGraph graph, CalculationStrategy strategy, PlanAmount requested,
            boolean lexicographicHints, @Nullable GraphPlanningBudget budget) {
        // Amounts that fit a long take the long path, which also applies the upper-bound
        // shortcuts.
        if (requested.isFast()) {
            return solve(graph, strategy, requested.fastValue(), lexicographicHints, budget);
        }
        // A graph that declined while it was being built is reported with its own reason before
        // any amount check.
        if (graph.hasDeclined()) {
            return SolveResult.declined(graph.declineReason());
        }
        // Wide amounts need wide math enabled, and zero or negative amounts are rejected.
        if (requested.signum() <= 0 || !WideMath.wideEnabled()) {
            return SolveResult.declined("wide request disabled or non-positive");
        }
        // One tree serves every attempt of this solve, so slot sites, route bundles and capacity
        // memos carry over while each attempt starts a fresh planning state.
        SiteTree tree = new SiteTree(graph, lexicographicHints, budget, new CapacityUpperBound(graph));
        try {
            // A non-simulated attempt returns null when some branch could not be satisfied.
            GraphPlanningState whole = tree.attempt(false, requested);
            if (whole != null) {
                return finishWide(graph, whole, requested, false);
            }
            if (strategy == CalculationStrategy.CRAFT_LESS) {
                BigInteger best = BigInteger.ZERO;
                GraphPlanningState bestState = null;
                // Bit-by-bit binary search. The step starts at the highest power of two not above
                // the request and halves, and a bit is kept when best plus that bit plans. Example
                // for 13: try 8; if it plans try 12; 14 and 13 are skipped as not below 13, so the
                // result is 12 when 12 plans. The search treats plannability as monotone in the
                // amount.
                for (BigInteger step = BigInteger.ONE.shiftLeft(requested.exactValue().bitLength() - 1);
                        step.signum() > 0;
                        step = step.shiftRight(1)) {
                    BigInteger next = best.add(step);
                    // The full amount has already failed, so only strictly smaller candidates are
                    // tried.
                    if (next.compareTo(requested.exactValue()) < 0) {
                        GraphPlanningState partial = tree.attempt(false, PlanAmount.of(next));
                        if (partial != null) {
                            best = next;
                            bestState = partial;
                        }
                    }
                }
                // With no plannable partial amount, control falls through to the simulation.
                if (bestState != null) {
                    return finishWide(graph, bestState, PlanAmount.of(best), false);
                }
            }
            // The simulation records shortages as missing items instead of failing, and its result
            // is flagged as a simulation.
            return finishWide(graph, tree.attempt(true, requested), requested, true);
        } catch (PlanningOverflowException overflow) {
            return SolveResult.declined(overflow.getMessage());
        } catch (RecursionTooDeepException depth) {
            return SolveResult.declined("planning recursion deeper than " + MAX_DEPTH);
        }
    }

    /**
     * Turns a wide attempt into a result. A null state becomes a decline, and when the closure
     * gate is enabled a violation returns the plan together with the shortfall the gate collected.
     */
    private static SolveResult finishWide(CraftGraph graph, GraphPlanningState state,
            PlanAmount requested, boolean simulation) {
        if (state == null) {
            return SolveResult.declined("wide request produced no ledger");
        }
        var shortfall = new LinkedHashMap<appeng.api.stacks.AEKey, PlanAmount>();
        // The gate fills shortfall with per-key amounts as a side effect; the map stays empty when
        // the gate is disabled.
        String closureViolation = ChexsonsaeutilsCompatibilityConfig.graphPlanningClosureGateEnabled()
                ? MaterialClosureGate.validate(state, graph, requested, shortfall) : null;
        if (closureViolation != null) {
            // The violating plan is still returned, with the request narrowed through Ae2Amounts
            // and an unmodifiable copy of the shortfall.
            return new SolveResult(state, Ae2Amounts.toLong(requested), true, closureViolation,
                    java.util.Map.copyOf(shortfall), requested);
        }
        // The simulation flag passes through, so callers can tell a real plan from a simulated
        // one.
        return SolveResult.success(state, requested, simulation);
    }

    public static SolveResult solve(CraftGraph graph, CalculationStrategy strategy, long requested) {
        return solve(graph, strategy, requested, false, null);
    }

    public static SolveResult solve(CraftGraph graph, CalculationStrategy strategy, long requested, boolean lexicographicHints) {
        return solve(graph, strategy, requested, lexicographicHints, null);
    }

    /**
     * Solves a long request in this order: decline checks, an optional root upper bound, the full
     * attempt when the bound allows it, the CRAFT_LESS fallbacks (the capped amount, then a bit
     * search), and finally a simulation. Each ledger is checked by the closure gate before it is
     * returned.
     */
    public static SolveResult solve(CraftGraph graph, CalculationStrategy strategy, long requested,
            boolean lexicographicHints, @Nullable GraphPlanningBudget budget) {
        if (graph.hasDeclined()) {
            return SolveResult.declined(graph.declineReason());
        }
        if (requested <= 0) {
            return SolveResult.declined("non-positive request amount");
        }
        // With wide math disabled, amounts above MAX_AMOUNT are refused; with it enabled, any
        // positive long is accepted here.
        if (!WideMath.wideEnabled() && requested > MAX_AMOUNT) {
            return SolveResult.declined("request amount above planner cap");
        }
        // Shared by the up-front check, the check after a failed full attempt and the tree's route
        // pruning, so memoized key and pattern caps are computed once per solve.
        var bound = new CapacityUpperBound(graph);

        long phaseStart = System.nanoTime();
        // A single-path acyclic graph tries the full amount first and computes the root upper
        // bound only if that attempt fails.
        final boolean fullFirst = !graph.multiplePaths() && graph.cycleKind() == CraftGraph.CycleKind.NONE;
        // Graphs with several paths or cycles compute the root cap before planning. Null means it
        // is not computed yet, and the full attempt below then runs without a comparison.
        PlanAmount safeCapacity = fullFirst ? null : bound.supplyWide(graph.target());
        // A missing cap, or a cap at the UNBOUNDED sentinel, lets the full attempt run without a
        // comparison.
        boolean unboundedRoot = safeCapacity == null
                || CapacityUpperBound.isUnbounded(safeCapacity);
        if (safeCapacity != null && GraphDiagnostics.active()) {
            GraphDiagnostics.log("solve.upperBound target=%s rootCap=%s took %d us",
                    graph.target(), safeCapacity, (System.nanoTime() - phaseStart) / 1000);
        }

        SiteTree tree = new SiteTree(graph, lexicographicHints, budget, bound);
        var closureShortfall = new LinkedHashMap<appeng.api.stacks.AEKey, PlanAmount>();
        try {
            if (GraphDiagnostics.traceActive()) {
                GraphDiagnostics.trace("solve.routeSelection acyclic=%s cumulative %d us",
                        graph.routeSelection().acyclic(), (System.nanoTime() - phaseStart) / 1000);
            }
            // The full attempt is skipped when a finite root cap is below the request, because no
            // plan could deliver more than the cap. For example, cap 500 and request 1000 go
            // straight to the fallbacks.
            if (unboundedRoot || safeCapacity.compareTo(PlanAmount.of(requested)) >= 0) {
                long fullStart = System.nanoTime();
                var whole = tree.attempt(false, requested);
                if (GraphDiagnostics.active()) {
                    GraphDiagnostics.log("solve.full %s took %d ms",
                            whole != null ? "success" : "branch-failed",
                            (System.nanoTime() - fullStart) / 1_000_000);
                }
                if (whole != null) {
                    // A ledger that fails the gate is returned as a decline, carrying the shortage
                    // when the gate found one.
                    var gateFailure = closureViolation(graph, whole, requested, closureShortfall);
                    if (gateFailure != null) {
                        return closureDecline(gateFailure, closureShortfall, whole, requested);
                    }
                    return SolveResult.success(whole, requested, false);
                }
            }
            // For single-path acyclic graphs the bound is computed only now, after the full
            // attempt failed, so it can guide the search below.
            if (safeCapacity == null) {
                long boundStart = System.nanoTime();
                safeCapacity = bound.supplyWide(graph.target());
                unboundedRoot = CapacityUpperBound.isUnbounded(safeCapacity);
                if (GraphDiagnostics.active()) {
                    GraphDiagnostics.log("solve.upperBound target=%s rootCap=%s took %d us after full failure",
                            graph.target(), safeCapacity, (System.nanoTime() - boundStart) / 1000);
                }
            }

            if (strategy == CalculationStrategy.CRAFT_LESS) {
                long best = 0;
                GraphPlanningState bestState = null;
                // With a finite positive cap below the request, the cap itself is tried first; if
                // it plans, it is the answer without a bit search. The cap is below a long request
                // here, so fastValue is in range.
                if (!unboundedRoot && safeCapacity.signum() > 0 && safeCapacity.compareTo(PlanAmount.of(requested)) < 0) {
                    long capped = safeCapacity.fastValue();
                    var cappedState = tree.attempt(false, capped);
                    if (cappedState != null) {
                        var gateFailure = closureViolation(graph, cappedState, capped, closureShortfall);
                        if (gateFailure != null) {
                            return closureDecline(gateFailure, closureShortfall, cappedState, capped);
                        }
                        return SolveResult.success(cappedState, capped, false);
                    }
                }
                // Same bit search as the wide entry, over the bits of the long request, and
                // candidates above a finite cap are not attempted. Example with request 10 and no
                // cap: 8 is tried, 12 and 10 are skipped as not below 10, then 9 is tried if 8
                // planned.
                for (long bit = Long.highestOneBit(requested); bit > 0; bit >>= 1) {
                    long candidate = best + bit;
                    if (candidate < requested && (unboundedRoot || safeCapacity.compareTo(PlanAmount.of(candidate)) >= 0)) {
                        var success = tree.attempt(false, candidate);
                        if (success != null) {
                            best = candidate;
                            bestState = success;
                        }
                    }
                }
                // The best partial plan still has to pass the gate.
                if (bestState != null) {
                    var gateFailure = closureViolation(graph, bestState, best, closureShortfall);
                    if (gateFailure != null) {
                        return closureDecline(gateFailure, closureShortfall, bestState, best);
                    }
                    return SolveResult.success(bestState, best, false);
                }
            }

            // Reached when the strategy is not CRAFT_LESS or no partial amount planned.
            long simulateStart = System.nanoTime();
            var simulated = tree.attempt(true, requested);
            if (GraphDiagnostics.active()) {
                GraphDiagnostics.log("solve.simulate %s took %d ms",
                        simulated != null ? "ok" : "null", (System.nanoTime() - simulateStart) / 1_000_000);
            }
            // The simulated plan is gated against the full request amount.
            var gateFailure = closureViolation(graph, simulated, requested, closureShortfall);
            if (gateFailure != null) {
                return closureDecline(gateFailure, closureShortfall, simulated, requested);
            }
            return SolveResult.success(simulated, requested, true);
        } catch (PlanningOverflowException overflow) {
            return SolveResult.declined(overflow.getMessage());
        } catch (RecursionTooDeepException depth) {
            return SolveResult.declined("planning recursion deeper than " + MAX_DEPTH);
        }
    }

    /**
     * Validates the material closure of a finished plan.
     * Returns the decline reason, or null when the gate is disabled or the plan is self-sufficient.
     */
    @Nullable
    private static String closureViolation(CraftGraph graph, GraphPlanningState plan, long requested,
            @Nullable Map<appeng.api.stacks.AEKey, PlanAmount> shortageSink) {
        if (!ChexsonsaeutilsCompatibilityConfig.graphPlanningClosureGateEnabled()) {
            return null; // gate disabled by config
        }
        // The clock is read only when diagnostics are active.
        long start = GraphDiagnostics.active() ? System.nanoTime() : 0L;
        // The gate may add per-key shortages to shortageSink.
        String violation = MaterialClosureGate.validate(plan, graph, requested, shortageSink);
        if (GraphDiagnostics.active()) {
            GraphDiagnostics.log("solve.closureGate took %d us decline=%s",
                    (System.nanoTime() - start) / 1000, violation);
        }
        return violation;
    }

    /**
     * Chooses between a plain decline and a shortage decline. When shortages were recorded, the
     * plan and the requested amount travel with the reason.
     */
    private static SolveResult closureDecline(String violation,
            Map<appeng.api.stacks.AEKey, PlanAmount> shortage,
            GraphPlanningState plan, long requested) {
        return shortage.isEmpty()
                ? SolveResult.declined(violation)
                : SolveResult.declinedShortage(violation, shortage, plan, requested);
    }

    /**
     * Thrown when request nesting exceeds MAX_DEPTH. The four-argument super call disables
     * suppression and the stack trace, so throwing it is cheap.
     */
    private static final class RecursionTooDeepException extends RuntimeException {
        private RecursionTooDeepException() {
            super(null, null, false, false);
        }
    }

    /**
     * Control-flow signal that a branch cannot be satisfied outside simulation. Callers roll the
     * state back to their journal mark and then try another route, shrink the batch, or pass the
     * failure upward. It is built the same cheap way as RecursionTooDeepException.
     */
    private static final class BranchFailure extends RuntimeException {
        private BranchFailure() {
            super(null, null, false, false);
        }
    }

    /**
     * Recursion tree of request sites, reused across the planning attempts of one solve.
     */
    private static final class SiteTree {
        /**
         * Root site for the graph target, with a unit amount of 1, so root requests count items.
         */
        private final Site root;
        /**
         * When set, sites with several routes trial each route and keep the best by metric instead
         * of taking routes in order.
         */
        private final boolean lexicographicRoutes;
        private final @Nullable GraphPlanningBudget budget;
        /**
         * Capacity bound shared with the solve; here it prunes routes during lexicographic
         * selection.
         */
        private final CapacityUpperBound bound;
        /**
         * Dense key view from the graph. When null, emittability, class members and state setup
         * fall back to the graph's maps.
         */
        private final @Nullable CraftGraph.DenseKeyView ids;
        /**
         * Replaced at the start of each attempt; the other methods read the current attempt's
         * state through this field.
         */
        private GraphPlanningState state;
        /**
         * In simulation, unmet demand is recorded as missing; otherwise it raises BranchFailure.
         */
        private boolean simulate;
        /**
         * Current request nesting. Each request entry increments it and restores it in a finally
         * block.
         */
        private int depth;
        /**
         * Materialized site count used for byte accounting. It starts at 1 for the root, grows in
         * countAllSlots, and is not reset between attempts because a site counts its slots once.
         */
        private int materializedNodes;
        /**
         * This and the counters below are reset by each attempt and only logged.
         */
        private long requestCount;
        private long branchFailureCount;
        private long prunedBatchCount;
        private long missingSiteCount;
        private long ringMacroFailureCount;
        private boolean traceSites;
        private long ringMacroProbeCount;
        private long ringMacroFireCount;
        private long ringMacroNanos;
        /**
         * Rollback storage arena of the planning thread, handed to each new state.
         */
        private final PlanJournal.Arena arena = PlanJournal.Arena.forCurrentThread();
        /**
         * Key-to-id index shared with the state. Ids cached on sites stay valid across attempts
         * because the same index is reused.
         */
        private final KeyIndex keys;
        /**
         * Rings currently being fired. A ring whose own input requests lead back to its entry
         * finds itself here and is not re-entered.
         */
        private final Set<RingId> activeRings = new HashSet<>();
        /** Per-tree memos: input route bundles and shared child slots of each pattern. */
        private final Map<GraphPattern, RouteOrdering.RouteBundle[]> slotBundles = new IdentityHashMap<>();
        /**
         * One child-slot array per pattern, shared by the non-ring sites that fire that pattern,
         * so supply drawn through one site is seen by the next.
         */
        private final Map<GraphPattern, Site[]> sharedSlots = new IdentityHashMap<>();
        /** Key ids of each pattern's outputs. */
        private final Map<GraphPattern, int[]> patternOutputIdCache = new IdentityHashMap<>();

        /**
         * Output key ids in the same order as allOutputs, computed once per pattern and read by
         * fire.
         */
        private int[] outputIdsOf(GraphPattern pattern) {
            int[] ids = patternOutputIdCache.get(pattern);
            if (ids == null) {
                var outputs = pattern.allOutputs();
                ids = new int[outputs.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = keys.idOf(outputs.get(i).what());
                }
                patternOutputIdCache.put(pattern, ids);
            }
            return ids;
        }

        /**
         * Route bundles for each pattern input, built on first use and shared by slot building and
         * the batch checks.
         */
        private RouteOrdering.RouteBundle[] slotBundlesFor(GraphPattern pattern) {
            RouteOrdering.RouteBundle[] bundles = slotBundles.get(pattern);
            if (bundles == null) {
                bundles = assembleSlotBundles(root.graph, pattern);
                slotBundles.put(pattern, bundles);
            }
            return bundles;
        }

        /** Keys any pattern outputs or returns as a remainder; built lazily. */
        private @Nullable Set<appeng.api.stacks.AEKey> replenishableKeys;
        /** Steps between full progress, memory-pressure, cancellation and budget polls. */
        private static final int BUDGET_CHECK_STRIDE = 1024;
        /**
         * Steps left until the next full poll. Each attempt sets it to 1, so its first checkBudget
         * polls at once.
         */
        private int budgetCountdown;
        /**
         * Steps counted since progress was last published.
         */
        private long pendingSteps;
        /**
         * True while the current attempt's root amount does not fit a long; only then may the root
         * batch through a tree of patterns.
         */
        private @Nullable boolean wideRootRequest;

        /**
         * Builds the root site with routes assembled for the root, which admits a root-only ring
         * macro. The root counts as the first materialized node.
         */
        private SiteTree(CraftGraph graph, boolean lexicographicHints, @Nullable GraphPlanningBudget budget, CapacityUpperBound bound) {
            this.lexicographicRoutes = lexicographicHints;
            this.budget = budget;
            this.bound = bound;
            this.ids = graph.denseKeyView();
            var sharedKeys = graph.keyIndex();
            // Without an index from the graph, a fresh one sized 256 is created.
            this.keys = sharedKeys == null ? new KeyIndex(256) : sharedKeys;
            this.root = new Site(this, graph.target(), 1, graph, true, false, false, null, null,
                    routes(graph, graph.target(), true));
            this.materializedNodes = 1;
        }

        /**
         * Called on each planning step. Every BUDGET_CHECK_STRIDE calls it publishes progress,
         * checks memory pressure, turns thread interruption into CancellationException and lets
         * the optional budget check; any exception from these aborts the attempt. It reads state,
         * so it works only inside an attempt.
         */
        private void checkBudget() {
            pendingSteps++;
            if (--budgetCountdown > 0) {
                return;
            }
            budgetCountdown = BUDGET_CHECK_STRIDE;
            // Progress is published before the checks, so counted steps are reported even if a
            // check throws.
            publishProgress();
            state.checkMemoryPressure();
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Planning cancelled");
            }
            if (budget != null) {
                budget.check();
            }
        }

        /** Reports the steps counted since the last publish to the current progress handle. */
        private void publishProgress() {
            PlanningProgressImpl handle = PlanningProgressContext.current();
            if (handle != null) {
                handle.advance(pendingSteps);
            }
            pendingSteps = 0;
        }

        private @Nullable GraphPlanningState attempt(boolean simulate, long requested) {
            return attempt(simulate, PlanAmount.of(requested));
        }

        /**
         * Runs one planning pass from the root on a fresh state. It returns the state on success
         * and null on BranchFailure; overflow, depth and cancellation exceptions propagate to the
         * solve.
         */
        private GraphPlanningState attempt(boolean simulate, PlanAmount requested) {
            // Root batching through batchableRootRoutes applies only to amounts beyond a long.
            wideRootRequest = !requested.isFast();
            // Each attempt starts from the graph's stock, class variants, dense stock and supply
            // data, so nothing from an earlier attempt carries over in the ledger.
            this.state = new GraphPlanningState(root.graph.stock(), root.graph.classVariants(),
                    arena, keys, ids == null ? null : ids.classMemberIdsByKeyId(), root.graph.denseStock(),
                    root.graph.supplyTruth());
            try {
                // Ring-retained seed material is held back from planning stock up front.
                state.holdBackRetainedSeedsWide(root.graph.retainedSeedsWide());
                this.simulate = simulate;
                this.traceSites = GraphDiagnostics.traceActive();
                // Forces a full poll on the first step of the attempt.
                budgetCountdown = 1;
                requestCount = 0;
                branchFailureCount = 0;
                prunedBatchCount = 0;
                missingSiteCount = 0;
                ringMacroFailureCount = 0;
                ringMacroProbeCount = 0;
                ringMacroFireCount = 0;
                ringMacroNanos = 0;
                state.ignore(root.what);
                try {
                    // Demand enters in root units, which are items because the root amount is 1.
                    request(root, requested);
                } catch (BranchFailure ignored) {
                    return null;
                }
                // Charge 8 bytes per materialized site.
                state.addBytes(materializedNodes * 8L);
                if (GraphDiagnostics.active()) {
                    GraphDiagnostics.log("solve.attempt nodes=%d requests=%d branchFails=%d prunedBatches=%d missingSites=%d ringMacroFails=%d ringProbes=%d ringFires=%d ringMs=%d nodeBytes=%s stackBytes=%s",
                            materializedNodes, requestCount, branchFailureCount, prunedBatchCount,
                            missingSiteCount, ringMacroFailureCount, ringMacroProbeCount,
                            ringMacroFireCount, ringMacroNanos / 1_000_000,
                            state.nodeBytesAccum(), state.stackBytesAccum());
                }
                return state;
            } finally {
                publishProgress();
                // The rollback storage is released on every exit.
                this.state.releaseRollback();
            }
        }

        /**
         * Handles a wide request. Amounts that fit a long and the site's long capacity go to the
         * long path, and zero does nothing. Exact sites with no routes, an emittable key or enough
         * stock finish in one terminal step. Batchable linear chains take one step per level, and
         * everything else is split into long-sized chunks.
         */
        private void request(Site site, PlanAmount requested) {
            // Largest request count this site may take on the long path, derived from its unit
            // amount by WideMath.roundUnits.
            long fastCapacity = WideMath.roundUnits(site.amount);
            if (requested.isFast() && requested.fastValue() <= fastCapacity) {
                if (requested.signum() > 0) {
                    request(site, requested.fastValue());
                }
                return;
            }
            // Only exact sites qualify; the stock check compares available stock with the site
            // amount times the requested units.
            if (site.templates == null && (site.routes.isEmpty()
                    || site.isEmittable() || state.availableExactByIdWide(site.what, site.keyId())
                    .compareTo(WideMath.mul(site.amount, requested)) >= 0)) {
                requestTerminalWide(site, requested);
                return;
            }
            if (canBatchWide(site)) {
                requestLinearWide(site, requested);
                return;
            }
            // Otherwise split the request into chunks the long path can handle.
            var cursor = requested;
            // Example: with capacity C, a wide request of 2C+5 becomes requests of C, C and 5. A
            // non-positive chunk ends the loop, so it cannot spin.
            do {
                long chunk = cursor.isFast()
                        ? Math.min(cursor.fastValue(), fastCapacity) : fastCapacity;
                if (chunk <= 0) {
                    break;
                }
                request(site, chunk);
                cursor = cursor.subtract(PlanAmount.of(chunk));
            } while (cursor.signum() > 0);
        }

        /** Whether a wide request at this acyclic, non-fuzzy site can be planned in one step through
         a chain of single-input linear patterns. The answer is cached on the site. */
        private boolean canBatchWide(Site site) {
            // The answer is cached on the site after the first call.
            if (site.wideBatchable != null) return site.wideBatchable;
            // Fuzzy sites and graphs with any cycle kind never batch.
            if (site.templates != null || site.graph.cycleKind() != CraftGraph.CycleKind.NONE) {
                site.wideBatchable = false;
                return false;
            }
            // For a wide root request the root may batch through a tree of linear patterns
            // instead of a single chain.
            if (site == root && wideRootRequest) {
                // For the root of a wide request, the multi-input tree check replaces the
                // single-chain walk.
                site.wideBatchable = batchableRootRoutes(site.what, site.amount, site.routes, 0);
                return site.wideBatchable;
            }
            var routes = site.routes;
            var part = site.what;
            long partAmount = site.amount;
            // Walks down the chain while each level has one pattern route, one input and one
            // output equal to the current part, and the part amount is a multiple of the output
            // per craft. Example: part amount 4 with 2 per craft passes; 3 with 2 per craft stops
            // the walk. The walk gives up after MAX_DEPTH levels.
            for (int inputOnlyLevels = 0; inputOnlyLevels < MAX_DEPTH; ++inputOnlyLevels) {
                checkBudget();
                // Reaching a stock leaf or an emittable part means the chain can be planned
                // linearly.
                if (routes.isEmpty() || site.graph.emittable().contains(part)) {
                    site.wideBatchable = true;
                    return true;
                }
                if (routes.size() != 1
                        || !(routes.getFirst() instanceof RouteOrdering.Route.Pattern routePattern)) {
                    break;
                }
                var pattern = routePattern.pattern();
                if (pattern.inputs().size() != 1 || pattern.allOutputs().size() != 1
                        || !pattern.allOutputs().getFirst().what().equals(part)
                        || pattern.outputPerCraft() <= 0
                        || partAmount % pattern.outputPerCraft() != 0) {
                    break;
                }
                var input = pattern.inputs().getFirst();
                // Non-NORMAL modes, fuzzy candidates, remainders, self-blocking or non-positive
                // amounts stop batching.
                if (input.mode() != GraphInput.Mode.NORMAL || input.extractCandidates() != null
                        || input.remainderKey() != null || input.selfBlocked()
                        || input.amountPerCraft() <= 0 || input.multiplier() <= 0) {
                    break;
                }
                // The next level is the sole input, with its per-craft amount as the part amount.
                part = input.key();
                partAmount = input.amountPerCraft();
                routes = slotBundlesFor(pattern)[0].routes();
            }
            site.wideBatchable = false;
            return false;
        }

        /** Whether every route below the root is a leaf, an emittable, or a single linear
           pattern whose plain inputs qualify in turn. */
        private boolean batchableRootRoutes(AEKey part, long partAmount,
                List<RouteOrdering.Route> routes, int depth) {
            // Counts as a planning step; reaching MAX_DEPTH answers false.
            checkBudget();
            if (depth >= MAX_DEPTH) {
                return false;
            }
            if (routes.isEmpty() || root.graph.emittable().contains(part)) {
                return true;
            }
            // Only a single exact linear pattern route qualifies.
            if (routes.size() != 1 || !(routes.getFirst() instanceof RouteOrdering.Route.Pattern routePattern)) {
                return false;
            }
            var pattern = routePattern.pattern();
            // At depth 0 the root pattern may have several inputs and skips the divisibility
            // check. Deeper patterns need exactly one input and an output per craft that divides
            // the part amount.
            if (pattern.allOutputs().size() != 1
                    || !pattern.allOutputs().getFirst().what().equals(part)
                    || pattern.outputPerCraft() <= 0
                    || (depth > 0 && (pattern.inputs().size() != 1 || partAmount % pattern.outputPerCraft() != 0))) {
                return false;
            }
            var bundles = slotBundlesFor(pattern);
            // Each input must be a plain NORMAL input whose own routes qualify recursively.
            for (int i = 0; i < pattern.inputs().size(); i++) {
                var input = pattern.inputs().get(i);
                if (input.mode() != GraphInput.Mode.NORMAL || input.extractCandidates() != null
                        || input.remainderKey() != null || input.selfBlocked()
                        || input.amountPerCraft() <= 0 || input.multiplier() <= 0
                        || !batchableRootRoutes(input.key(), input.amountPerCraft(), bundles[i].routes(), depth + 1)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Plans a wide request through a batchable linear chain with one step per level
         * instead of one per firing.
         */
        private void requestLinearWide(Site site, PlanAmount requested) {
            // Same depth guard as the other request methods.
            if (++depth > MAX_DEPTH) {
                throw new RecursionTooDeepException();
            }
            try {
                checkBudget();
                // Stack bytes are charged for the full request before supply is drawn.
                state.addStackBytesWide(site.what, site.amount, requested);
                // Returns the units covered by existing supply, which reduce what must be crafted.
                var extracted = state.extractTemplatesByIdWide(site.what, site.keyId(), site.amount, requested);
                requested = requested.subtract(extracted);
                if (requested.signum() <= 0) {
                    return;
                }
                // Slots are counted the first time this site has to craft.
                if (!site.slotsBuilt) {
                    site.countAllSlots();
                }
                requestCount++;
                // canBatchWide admitted only a single pattern route, so the cast holds.
                var routePattern = (RouteOrdering.Route.Pattern) site.routes.getFirst();
                var pattern = routePattern.pattern();
                // Firings needed are ceil(site amount × outstanding units / output per craft). For
                // example, amount 1, 10^20 units and 3 per craft give ceil(10^20/3) firings.
                PlanAmount times = WideMath.mul(site.amount, requested)
                        .ceilDiv(PlanAmount.of(pattern.outputPerCraft()));
                // A failure in any input request undoes everything since this mark and is passed
                // upward.
                int mark = state.journal();
                try {
                    var slots = site.slotsFor(routePattern);
                    for (int i = 0; i < pattern.inputs().size(); i++) {
                        var input = pattern.inputs().get(i);
                        // Child slots count in their own units, the input's per-craft amount, so
                        // multiplier × firings units are requested.
                        request(slots[i], WideMath.mul(input.multiplier(), times));
                    }
                    // Output insert, craft record and bytes mirror fire().
                    state.insertByIdWide(site.what, site.keyId(), WideMath.mul(pattern.outputPerCraft(), times));
                    state.addCrafting(pattern.source(), times);
                    state.addBytes(times);
                } catch (BranchFailure failed) {
                    branchFailureCount++;
                    state.undoTo(mark);
                    throw failed;
                }
                // The produced output must cover the demand exactly; anything else is a counting bug.
                if (!state.extractByIdWide(site.what, site.keyId(), WideMath.mul(site.amount, requested)).equals(WideMath.mul(site.amount, requested))) {
                    throw new IllegalStateException("Wide linear production did not fulfill its exact demand");
                }
            } finally {
                depth--;
            }
        }

        /**
         * Handles a wide request with no crafting step. After supply is drawn, emittable sites
         * emit the rest, simulation records it as missing, and otherwise the branch fails.
         */
        private void requestTerminalWide(Site site, PlanAmount requested) {
            if (requested.signum() <= 0) {
                return;
            }
            if (++depth > MAX_DEPTH) {
                throw new RecursionTooDeepException();
            }
            try {
                checkBudget();
                state.addStackBytesWide(site.what, site.amount, requested);
                var extracted = state.extractTemplatesByIdWide(site.what, site.keyId(), site.amount, requested);
                requested = requested.subtract(extracted);
                if (requested.signum() <= 0) return;
                // Outstanding amount in items: the site amount times the remaining units.
                var missing = WideMath.mul(site.amount, requested);
                if (site.isEmittable()) {
                    state.emitItemsWide(site.what, missing);
                } else {
                    requestCount++;
                    if (traceSites) GraphDiagnostics.trace("request.wideTerminal site=%s remaining=%s simulate=%s", site.what, missing, simulate);
                    if (simulate) {
                        missingSiteCount++;
                        state.addMissingWide(site.what, missing);
                    } else throw new BranchFailure();
                }
            } finally { depth--; }
        }

        /**
         * Handles a long request counted in site units. It draws exact stock or fuzzy variants,
         * emits for emittable sites, and otherwise converts the rest to items and fires routes.
         * Any leftover is missing in simulation or a branch failure. Example: site amount 3 with 4
         * units outstanding gives 12 items of demand for the routes.
         */
        private void request(Site site, long requested) {
            if (++depth > MAX_DEPTH) throw new RecursionTooDeepException();
            try {
                checkBudget();
                state.addStackBytes(site.what, site.amount, requested);
                if (site.templates == null) {
                    // Returns the units drawn; reaching exactly zero outstanding ends the request.
                    long fromSupply = state.extractTemplatesById(site.what, site.keyId(), site.amount, requested);
                    requested -= fromSupply;
                    if (requested == 0) return;
                } else {
                    // When the first template's family can be produced or covers the whole request
                    // from stock, only templates of that family are drawn.
                    var familySites = site.fuzzyTemplates();
                    // The family is the primary key of the first template's class key. An empty
                    // template list leaves it null, and all templates are then tried.
                    var sourceFamily = familySites.length > 0
                            ? familySites[0].classKey().getPrimaryKey() : null;
                    // Family-first applies only when that family is producible or its stock covers
                    // amount × units. The stock figure is the graph snapshot cached on the site,
                    // not the attempt's state.
                    boolean commitOrderApplies = sourceFamily != null
                            && (site.familyProducible(sourceFamily)
                            || site.familyStock(sourceFamily)
                                    .compareTo(WideMath.mul(site.amount, requested)) >= 0);
                    for (var template : familySites) {
                        // Under family-first, templates of other families are skipped.
                        if (commitOrderApplies
                                && !sourceFamily.equals(template.classKey().getPrimaryKey())) continue;
                        // Valid variant ids are tried in order until the request is covered.
                        for (int keyIdx : template.sourceIds()) {
                            if (requested <= 0) break;
                            var what = keys.keyOf(keyIdx);
                            long got = state.extractTemplatesById(what, keyIdx, template.amount(), requested);
                            if (got > 0) {
                                requested -= got;
                            }
                        }
                        if (requested == 0) return;
                    }
                }
                // Emittable sites cover whatever remains after stock, without firing patterns.
                if (site.isEmittable()) {
                    state.emitItemsWide(site.what, WideMath.mul(site.amount, requested));
                    return;
                }

                // From here on, demand is counted in items.
                long totalRequested = WideMath.wideMul(requested, site.amount);
                // Slots are counted only when something is left to craft.
                if (totalRequested > 0L && !site.slotsBuilt) {
                    site.countAllSlots();
                }
                requestCount++;
                if (traceSites) GraphDiagnostics.trace("request site=%s isRoot=%s amount=%d remaining=%d totalRequested=%d routes=%d emittable=%s",
                        site.what, site.isRoot, site.amount, requested, totalRequested, site.routes.size(), site.isEmittable());
                // Sites with several pattern routes fire in doubling and halving batches.
                boolean multiPathCorrelation = site.patternRouteCount > 1;
                // Outside simulation, non-root sites try their pattern routes first.
                var routes = site.routes;
                if (!simulate && !site.isRoot && site.routes.size() > 1) {
                    routes = site.routesPatternFirst;
                }
                // In-order mode: each route receives the demand left by the routes before it. Ring
                // routes deliver through the macro; pattern routes use batched firing when the
                // site has several pattern routes.
                if (!lexicographicRoutes || routes.size() <= 1) {
                    for (var route : routes) {
                        if (totalRequested <= 0) break;
                        if (route instanceof RouteOrdering.Route.Ring macro) {
                            totalRequested -= fireRingMacro(site, macro.macro(), totalRequested);
                        } else {
                            var pattern = (RouteOrdering.Route.Pattern) route;
                            totalRequested -= multiPathCorrelation ? firePerFiring(site, pattern, totalRequested) : firePatternRoute(site, pattern, totalRequested);
                        }
                    }
                } else {
                    // Lexicographic mode trials the routes and replays only the best one.
                    totalRequested -= fireRoutesLexicographic(site, routes, totalRequested, multiPathCorrelation);
                }
                // Anything not produced is missing in simulation. Otherwise the branch fails, and
                // the caller's journal mark undoes this site's work.
                if (totalRequested > 0) {
                    if (simulate) {
                        missingSiteCount++;
                        if (traceSites) {
                            GraphDiagnostics.trace("solve.addMissing site=%s isRoot=%s unfulfilled=%d routes=%d",
                                    site.what, site.isRoot, totalRequested, site.routes.size());
                        }
                        state.addMissing(site.what, totalRequested);
                    } else {
                        if (traceSites) {
                            GraphDiagnostics.trace("solve.branchFail site=%s unfulfilled=%d routes=%d",
                                    site.what, totalRequested, site.routes.size());
                        }
                        throw new BranchFailure();
                    }
                }
            } finally {
                depth--;
            }
        }

        /**
         * Fires one pattern route repeatedly until the item demand is met or a firing fails. Each
         * round fires just enough crafts and extracts up to the demand, so overproduction stays in
         * the state as surplus. Example: demand 10 at 4 per craft fires 3 crafts, makes 12 and
         * takes 10, leaving 2. On failure the round is undone and the amount already produced is
         * returned.
         */
        private long firePatternRoute(Site site, RouteOrdering.Route.Pattern route, long totalRequested) {
            var pattern = route.pattern();
            long produced = 0;
            long outputPerCraft = pattern.outputPerCraft();
            while (totalRequested > 0) {
                checkBudget();
                int mark = state.journal();
                // Fire just enough crafts to cover the residual demand.
                long times = WideMath.ceilDivExact(totalRequested, outputPerCraft);
                try {
                    fire(site, route, times);
                } catch (BranchFailure failed) {
                    branchFailureCount++;
                    if (traceSites) {
                        GraphDiagnostics.trace("BRANCH_FAIL pattern=%s site=%s times=%d",
                                pattern.source().getDefinition(), site.what, times);
                    }
                    state.undoTo(mark);
                    return produced;
                }
                // Extraction of the fresh output is capped at the demand; zero after a successful
                // firing means the output never reached the state.
                long inserted = state.extractById(site.what, site.keyId(), totalRequested, false);
                if (inserted == 0) {
                    throw new IllegalStateException("Unexpected error in the crafting calculation: can't find created items.");
                }
                totalRequested -= inserted;
                produced += inserted;
            }
            return produced;
        }

        /**
         * Fires a ring macro for the entry demand. Returns the amount delivered, or 0 when the ring
         * is already active, has failed before, or cannot deliver.
         */
        private long fireRingMacro(Site site, RingMacro macro, long totalRequested) {
            // The probe counter includes calls that are then rejected.
            ringMacroProbeCount++;
            // An active ring, a ring that already failed in this attempt, a non-positive entry
            // yield or an empty demand delivers nothing.
            if (activeRings.contains(macro.ringId())) return 0;
            if (state.hasRingMacroFailed(macro.ringId())) return 0;
            long entryPerCycle = macro.entryOutputPerCycle();
            if (entryPerCycle <= 0 || totalRequested <= 0) return 0;
            ringMacroFireCount++;
            // Ring time is measured only for diagnostics.
            var ringStart = GraphDiagnostics.active() ? System.nanoTime() : 0L;
            try {
                return fireRingMacroBody(site, macro, totalRequested, entryPerCycle);
            } finally {
                if (GraphDiagnostics.active()) {
                    ringMacroNanos += System.nanoTime() - ringStart;
                }
            }
        }

        /**
         * Plans the whole ring under one journal mark. This covers startup seeds on first use, a
         * one-time enlargement to repay the extracted seed, per-pattern firing counts scaled from
         * the execution ratio, and the net item flow of those firings. A failure rolls back to the
         * mark and marks the ring failed for the rest of the attempt.
         */
        private long fireRingMacroBody(Site site, RingMacro macro, long totalRequested, long entryPerCycle) {
            if (GraphDiagnostics.traceActive()) {
                GraphDiagnostics.trace("solve.ringMacro entry=%s requested=%d scaleBase=%d",
                        macro.entryKey(), totalRequested, macro.entryOutputPerCycle());
            }
            int mark = state.journal();
            boolean committed = false;
            // Registered before any nested request, so requests issued while planning this ring
            // cannot fire it again.
            activeRings.add(macro.ringId());
            boolean wide = WideMath.wideEnabled();
            try {
                // The factor is the entry demand in items; scale is the same ratio as a double,
                // used when wide math is off.
                var factor = PlanAmount.of(totalRequested);
                double scale = (double) totalRequested / entryPerCycle;
                // First use of the ring: reserve its startup seeds from stock and request any shortfall.
                if (!state.hasRingStarted(macro.ringId())) {
                    // For a seed, only the part not yet extracted is needed. It is reserved from
                    // graph supply as far as that supply reaches, and the rest is requested from a
                    // ring slot. Example: need 4, already 1, supply 2 gives require 3, reservable
                    // 1, reserve 1 and a request for 2.
                    for (var seed : macro.startupSeeds().entrySet()) {
                        var what = seed.getKey();
                        PlanAmount needed = seed.getValue();
                        PlanAmount already = state.ringExtractions().getAmount(what);
                        PlanAmount require = needed.subtract(already).max(PlanAmount.ZERO);
                        if (require.signum() <= 0) continue;
                        // Graph supply minus what this ring already extracted, floored at zero.
                        PlanAmount fromSupply = reservableStock(site.graph, what).subtract(already).max(PlanAmount.ZERO);
                        PlanAmount reserve = require.min(fromSupply);
                        if (reserve.signum() > 0) {
                            state.recordRingExtraction(what, reserve);
                            state.insert(what, reserve);
                            state.addStackBytesWide(what, 1, reserve);
                            state.holdBackRetainedSeed(what, reserve);
                        }
                        if (reserve.compareTo(require) < 0) {
                            request(site.ringSlot(what), require.subtract(reserve));
                        }
                    }
                    // Seeds are handled once per ring per attempt.
                    state.markRingStarted(macro.ringId());
                }
                if (!state.hasRingSeedRepaid(macro.ringId())) {
                    // Once per ring, enlarge the plan so the extracted seed is repaid.
                    PlanAmount extracted = state.ringExtractions().getAmount(macro.entryKey());
                    // Extra cycles needed so the ring returns the extracted entry seed; this
                    // enlargement happens once per ring.
                    PlanAmount repayment = macro.seedRepaymentCycles(site.graph, extracted);
                    if (repayment.signum() > 0) {
                        state.markRingSeedRepaid(macro.ringId());
                        factor = macro.plannedWithSeedReturn(totalRequested, repayment);
                        // Scale is recomputed from the enlarged factor, narrowed to a long.
                        scale = (double) Ae2Amounts.toLong(factor) / entryPerCycle;
                    }
                }

                Map<IPatternDetails, PlanAmount> counts = new LinkedHashMap<>();
                // Firings per pattern are ceil(ratio × factor / entry output per cycle). Example:
                // ratio 3, entry output 2 and demand 5 give ceil(15/2) = 8. The wide path is
                // exact; the other path multiplies a double and rounds up.
                for (var required : macro.executionRatio().entrySet()) {
                    PlanAmount planned = wide
                            ? WideMath.wideCeilMulDiv(required.getValue(), factor, entryPerCycle)
                            : PlanAmount.of((long) Math.ceil(required.getValue() * scale));
                    if (planned.signum() > 0L) counts.put(required.getKey(), planned);
                }
                // The macro adjusts the counts so internal flows balance before crafts are
                // recorded.
                counts = macro.internallyBalancedFirings(counts, factor);
                counts.forEach(state::addCrafting);
                // Apply the net flow of all firings under the shared mark.
                for (var flow : macro.netFlowOf(counts).entrySet()) {
                    var what = flow.getKey();
                    BigInteger planned = flow.getValue();
                    // Net consumption is requested from ring slots, net production is inserted,
                    // and keys with zero net flow are left alone.
                    int sign = planned.signum();
                    if (sign < 0) {
                        PlanAmount missing = PlanAmount.of(planned.negate());
                        if (missing.signum() > 0L) request(site.ringSlot(what), missing);
                    } else if (sign > 0) {
                        state.insert(what, PlanAmount.of(planned));
                    }
                }
                // The delivered amount is what can be extracted of the entry key, capped at the
                // demand. Nothing extractable counts as failure.
                long extracted = state.extractById(site.what, site.keyId(), totalRequested, false);
                if (extracted <= 0) {
                    state.undoTo(mark);
                    state.markRingMacroFailed(macro.ringId());
                    return 0;
                }
                committed = true;
                return extracted;
            } catch (BranchFailure | PlanningOverflowException | RecursionTooDeepException failed) {
                // Branch failures, overflow and depth errors inside the ring are contained here:
                // the ring reports 0 and is not tried again in this attempt.
                ringMacroFailureCount++;
                if (GraphDiagnostics.traceActive()) {
                    GraphDiagnostics.trace("RING_MACRO_FAIL ring=%s entry=%s", macro.ringId(), macro.entryKey());
                }
                state.undoTo(mark);
                state.markRingMacroFailed(macro.ringId());
                return 0;
            } finally {
                // Also undoes when an uncaught exception, such as cancellation, leaves the body; a
                // committed ring keeps its changes. The ring is removed from activeRings on every
                // exit.
                if (!committed) state.undoTo(mark);
                activeRings.remove(macro.ringId());
            }
        }

        /**
         * Tries every route and replays the one with the lexicographically smallest metric:
         * unfulfilled demand, missing, used, emitted, crafts, bytes, then route order.
         * Only the winner is replayed, so losing branches leave no state behind.
         */
        private long fireRoutesLexicographic(Site site, List<RouteOrdering.Route> routes,
                long totalRequested, boolean multiPathCorrelation) {
            // Local alias of the current attempt's state.
            var state = this.state;
            int mark = state.journal();
            // Baselines, so each trial's metric counts only what that trial added.
            PlanAmount baseMissing = totalOf(state.missing());
            PlanAmount baseUsed = totalOf(state.used());
            PlanAmount baseEmitted = totalOf(state.emitted());
            PlanAmount baseCrafts = totalCrafts(state);
            double baseByteEstimate = state.bytes();
            PlanAmount baseBytes = state.byteAccount().value();
            long bestFulfilled = 0;
            PlanAmount[] bestMetric = null;
            long bestUnfulfilled = 0;
            RouteOrdering.Route bestRoute = null;
            for (int i = 0; i < routes.size(); i++) {
                var candidate = routes.get(i);
                // A route whose capacity cannot beat the best coverage so far is skipped.
                PlanAmount maxProduction;
                // Pruning: once a route has been measured, a route whose finite capacity is below
                // the best fulfilled amount is skipped. Example: with 80 of 100 fulfilled by the
                // best route so far, a route capped at 50 is not tried.
                if (bestMetric != null && !CapacityUpperBound.isUnbounded(
                        maxProduction = routeCapacity(candidate))
                        && maxProduction.compareTo(PlanAmount.of(totalRequested - bestUnfulfilled)) < 0) {
                    continue;
                }
                long fulfilled;
                try {
                    if (candidate instanceof RouteOrdering.Route.Ring macro) {
                        fulfilled = fireRingMacro(site, macro.macro(), totalRequested);
                    } else {
                        var pattern = (RouteOrdering.Route.Pattern) candidate;
                        fulfilled = multiPathCorrelation ? firePerFiring(site, pattern, totalRequested) : firePatternRoute(site, pattern, totalRequested);
                    }
                } catch (BranchFailure failed) {
                    // A trial that throws is undone and skipped.
                    state.undoTo(mark);
                    continue;
                }
                // The metric ranks unfulfilled demand first, then added missing, used, emitted,
                // crafts and bytes, and finally the route index. Bytes use the double estimate
                // while both readings stay under the fixed magnitude, and the exact byte account
                // otherwise.
                var metric = new PlanAmount[]{
                        PlanAmount.of(totalRequested - fulfilled),
                        totalOf(state.missing()).subtract(baseMissing),
                        totalOf(state.used()).subtract(baseUsed),
                        totalOf(state.emitted()).subtract(baseEmitted),
                        totalCrafts(state).subtract(baseCrafts),
                        Math.abs(state.bytes()) < 9.007199254740992E15 && Math.abs(baseByteEstimate) < 9.007199254740992E15
                                ? PlanAmount.of((long) Math.ceil(state.bytes() - baseByteEstimate))
                                : state.byteAccount().value().subtract(baseBytes),
                        PlanAmount.of(i),
                };
                // Only a strictly smaller metric wins, so equal metrics keep the earlier route.
                if (bestMetric == null || lexicographicCompare(metric, bestMetric) < 0) {
                    bestMetric = metric;
                    bestRoute = candidate;
                    bestFulfilled = fulfilled;
                    bestUnfulfilled = totalRequested - fulfilled;
                }
                // Each trial is undone, so the state is back at the mark before the winner is
                // replayed.
                state.undoTo(mark);
            }
            // No route completed a trial, so nothing is fulfilled here.
            if (bestRoute == null) return 0;
            try {
                // The winner is fired again for real, and the state keeps that replay.
                if (bestRoute instanceof RouteOrdering.Route.Ring macro) {
                    return fireRingMacro(site, macro.macro(), totalRequested);
                } else {
                    var pattern = (RouteOrdering.Route.Pattern) bestRoute;
                    return multiPathCorrelation ? firePerFiring(site, pattern, totalRequested) : firePatternRoute(site, pattern, totalRequested);
                }
            } catch (BranchFailure failed) {
                return 0;
            }
        }

        /**
         * Item capacity of a route: the firing bound times entry output per cycle for rings, or
         * times output per craft for patterns.
         */
        private PlanAmount routeCapacity(RouteOrdering.Route route) {
            if (route instanceof RouteOrdering.Route.Ring macro) {
                RingMacro ringMacro = macro.macro();
                return bound.ringMacroFiringBound(ringMacro)
                        .multiply(PlanAmount.of(ringMacro.entryOutputPerCycle()));
            }
            GraphPattern pattern = ((RouteOrdering.Route.Pattern) route).pattern();
            return bound.firingBound(pattern).multiply(PlanAmount.of(pattern.outputPerCraft()));
        }

        private static PlanAmount totalOf(WideKeyCounter counter) {
            return counter.total();
        }

        /**
         * Sum of firing counts over all pattern sources recorded in the state.
         */
        private static PlanAmount totalCrafts(GraphPlanningState state) {
            WideCraftCounter crafts = state.craftsWide();
            PlanAmount total = PlanAmount.ZERO;
            for (var source : crafts.keys()) {
                total = total.add(crafts.getAmount(source));
            }
            return total;
        }

        /**
         * Compares element by element, and the first unequal pair decides. The metrics built above
         * always have the same length.
         */
        private static int lexicographicCompare(PlanAmount[] left, PlanAmount[] right) {
            for (int i = 0; i < left.length; i++) {
                int comparison = left[i].compareTo(right[i]);
                if (comparison != 0) return comparison;
            }
            return 0;
        }

        /**
         * Fires a pattern in batches that shrink and grow. It starts with all the crafts needed; a
         * failed batch is undone and halved, and a successful one doubles up to the crafts still
         * needed. Example at 1 per craft with demand 100: 100 fails, 50 succeeds, 50 remain and 50
         * is tried again. It returns the items produced when the batch shrinks to zero or the
         * output stops appearing.
         */
        private long firePerFiring(Site site, RouteOrdering.Route.Pattern route, long totalRequested) {
            var pattern = route.pattern();
            long produced = 0;
            long outputPerCraft = Math.max(1, pattern.outputPerCraft());
            // Start with the whole residual demand as one batch.
            long crafts = WideMath.ceilDivExact(totalRequested, outputPerCraft);
            // After the first failure, later batches are capped by the stock the first input
            // (directly or through its single-pattern chain) can still supply.
            Site loopRoot = null;
            // Per-firing cost of the stock-leaf first input, paired with loopRoot.
            PlanAmount loopFiringCost = null;
            FirstInputPrefix loopPrefix = null;
            // Stock-only side inputs that also cap the batch.
            java.util.List<PrefixLimit> loopExtras = java.util.List.of();
            // Capacity limits are derived at most once, on the first failure.
            boolean loopProbed = false;
            while (totalRequested > 0) {
                checkBudget();
                // Once limits exist, each batch is halved until it fits the firings current stock
                // can support. With only side limits, the batch size itself is the starting bound.
                if (loopRoot != null || loopPrefix != null || !loopExtras.isEmpty()) {
                    // Halve the batch until it fits the current capacity.
                    PlanAmount bound = loopRoot != null
                            ? state.availableExactByIdWide(loopRoot.what, loopRoot.keyId()).divide(loopFiringCost)
                            : loopPrefix != null
                            ? loopPrefix.firingCapacity(state) : PlanAmount.of(crafts);
                    // Each stock-only side input caps firings at its available stock divided by
                    // its per-firing cost.
                    for (var extra : loopExtras) {
                        bound = bound.min(state.availableExactByIdWide(extra.site().what, extra.site().keyId())
                                .divide(extra.cost()));
                    }
                    // Only a bound that fits a long is compared; each halving counts as a pruned
                    // batch.
                    while (crafts > 0 && bound.isFast() && crafts > bound.fastValue()) {
                        crafts /= 2;
                        prunedBatchCount++;
                    }
                    // Nothing fits, so the loop stops with what was produced.
                    if (crafts == 0) {
                        return produced;
                    }
                }
                int mark = state.journal();
                try {
                    fire(site, route, crafts);
                } catch (BranchFailure failed) {
                    branchFailureCount++;
                    if (traceSites) {
                        GraphDiagnostics.trace("BRANCH_FAIL batched pattern=%s site=%s batch=%d producedSoFar=%d",
                                pattern.source().getDefinition(), site.what, crafts, produced);
                    }
                    state.undoTo(mark);
                    // Any failed batch is halved.
                    crafts /= 2;
                    // On the first failure outside simulation, derive the capacity limits.
                    if (!loopProbed) {
                        loopProbed = true;
                        // Limits are derived only outside simulation and for patterns with inputs,
                        // and the first input must be a plain NORMAL input.
                        if (!simulate && !pattern.inputs().isEmpty()) {
                            loopExtras = stockOnlyLimits(site, route);
                            var input0 = pattern.inputs().getFirst();
                            if (input0.mode() == GraphInput.Mode.NORMAL
                                    && input0.extractCandidates() == null
                                    && input0.amountPerCraft() > 0 && input0.multiplier() > 0) {
                                var input = site.slotsFor(route)[0];
                                // A first-input slot with no routes that is not emittable is
                                // bounded directly by its stock. Otherwise the single-pattern
                                // chain below it is tried; a null result leaves no first-input
                                // limit.
                                if (input.routes.isEmpty() && !input.isEmittable()) {
                                    loopRoot = input;
                                    loopFiringCost = WideMath.mul(input0.amountPerCraft(), input0.multiplier());
                                } else {
                                    loopPrefix = firstInputPrefix(input,
                                            WideMath.mul(input0.amountPerCraft(), input0.multiplier()));
                                }
                            }
                        }
                    }
                    if (crafts == 0) {
                        return produced;
                    }
                    continue;
                }
                // Output taken is capped at the demand. If none appears after a successful batch,
                // that batch is undone and the loop ends.
                long inserted = state.extractById(site.what, site.keyId(), totalRequested, false);
                if (inserted == 0) {
                    state.undoTo(mark);
                    break;
                }
                totalRequested -= inserted;
                produced += inserted;
                // Double the batch, capped at the crafts still needed.
                long remaining = WideMath.ceilDivExact(totalRequested, outputPerCraft);
                // When the batch is more than half of the remaining crafts, the next batch is
                // exactly the remainder; otherwise it doubles. Example: 10 crafts with 100
                // remaining become 20; 60 with 100 remaining become 100.
                crafts = crafts > remaining / 2 ? remaining : crafts * 2;
            }
            return produced;
        }

        /**
         * Side inputs (beyond the first) of an acyclic pattern whose slots are plain stock leaves
         * that no pattern outputs or returns as a remainder, so their stock caps the batch.
         */
        private java.util.List<PrefixLimit> stockOnlyLimits(Site site, RouteOrdering.Route.Pattern route) {
            // Needs at least two inputs, since the first is handled separately, and an acyclic
            // graph.
            var inputs = route.pattern().inputs();
            if (inputs.size() < 2 || site.graph.cycleKind() != CraftGraph.CycleKind.NONE) {
                return java.util.List.of();
            }
            // Collected once per tree: keys any pattern outputs or returns as a remainder.
            // Planning can refill such inputs, so their stock sets no limit.
            if (replenishableKeys == null) {
                var keys = new HashSet<AEKey>();
                for (var p : site.graph.patternsBySource().values()) {
                    checkBudget();
                    for (var out : p.allOutputs()) {
                        keys.add(out.what());
                    }
                    for (var in : p.inputs()) {
                        if (in.remainderKey() != null) {
                            keys.add(in.remainderKey());
                        }
                    }
                }
                replenishableKeys = keys;
            }
            var limits = new ArrayList<PrefixLimit>();
            var slots = site.slotsFor(route);
            // Side inputs qualify only as plain NORMAL inputs on non-emittable stock leaves. Each
            // cost is per-craft amount times multiplier.
            for (int i = 1; i < inputs.size(); i++) {
                var in = inputs.get(i);
                var slot = slots[i];
                if (in.mode() != GraphInput.Mode.NORMAL || in.extractCandidates() != null
                        || in.remainderKey() != null
                        || in.amountPerCraft() <= 0 || in.multiplier() <= 0
                        || !slot.routes.isEmpty() || slot.isEmittable()
                        || replenishableKeys.contains(in.key())) {
                    continue;
                }
                limits.add(new PrefixLimit(slot, WideMath.mul(in.amountPerCraft(), in.multiplier())));
            }
            // The returned list is unmodifiable.
            return java.util.List.copyOf(limits);
        }

        /**
         * Follows the first-input chain of single-pattern sites down to a stock leaf, collecting
         * each level's costs and stock-bound side inputs. Returns null when any level does not qualify.
         */
        private @Nullable FirstInputPrefix firstInputPrefix(Site first, PlanAmount firstCost) {
            // Chains are followed only in acyclic graphs.
            if (first.graph.cycleKind() != CraftGraph.CycleKind.NONE) {
                return null;
            }
            var steps = new ArrayList<PrefixStep>();
            var current = first;
            // Walks downward. At each level the site must be exact and non-emittable, with exactly
            // one pattern route that produces only its own key from a plain first input. A level
            // with no routes is the stock leaf that ends the chain, and more than MAX_DEPTH levels
            // yields null.
            while (steps.size() < MAX_DEPTH) {
                checkBudget();
                if (current.templates != null || current.isEmittable()) {
                    return null;
                }
                if (current.routes.isEmpty()) {
                    return new FirstInputPrefix(java.util.List.copyOf(steps), current, firstCost);
                }
                if (current.routes.size() != 1
                        || !(current.routes.getFirst() instanceof RouteOrdering.Route.Pattern route)) {
                    return null;
                }
                var pattern = route.pattern();
                if (pattern.inputs().isEmpty() || pattern.allOutputs().size() != 1
                        || pattern.outputPerCraft() <= 0
                        || !pattern.allOutputs().getFirst().what().equals(current.what)) {
                    return null;
                }
                var input = pattern.inputs().getFirst();
                if (input.mode() != GraphInput.Mode.NORMAL
                        || input.extractCandidates() != null || input.selfBlocked()
                        || input.remainderKey() != null
                        || input.amountPerCraft() <= 0 || input.multiplier() <= 0) {
                    return null;
                }
                // The walk uses slot tables already built by earlier firings and builds none
                // itself; an unbuilt level yields null.
                if (current.patternSlots == null || current.patternSlots[route.slotIndex()] == null) {
                    return null;
                }
                var slots = current.patternSlots[route.slotIndex()];
                var extras = new ArrayList<PrefixLimit>();
                // Side inputs must be plain, and either stock leaves, which limit the level, or
                // emittable, which do not.
                for (int i = 1; i < pattern.inputs().size(); i++) {
                    var candidate = pattern.inputs().get(i);
                    var slot = slots[i];
                    if (candidate.mode() != GraphInput.Mode.NORMAL
                            || candidate.extractCandidates() != null || candidate.selfBlocked()
                            || candidate.remainderKey() != null
                            || candidate.amountPerCraft() <= 0 || candidate.multiplier() <= 0
                            || (!slot.routes.isEmpty() && !slot.isEmittable())) {
                        return null;
                    }
                    if (!slot.isEmittable()) {
                        extras.add(new PrefixLimit(slot, WideMath.mul(candidate.amountPerCraft(), candidate.multiplier())));
                    }
                }
                // The step records the level's first-input cost and output per craft; the next
                // level is its first input slot.
                steps.add(new PrefixStep(current, WideMath.mul(input.amountPerCraft(), input.multiplier()),
                        PlanAmount.of(pattern.outputPerCraft()), java.util.List.copyOf(extras)));
                current = slots[0];
            }
            return null;
        }

        /** One chain level's input demand and output production. */
        private record PrefixStep(Site site, PlanAmount inputCost, PlanAmount outputPerCraft,
                                  java.util.List<PrefixLimit> limits) {}

        /** A stock-bound side input and its cost per firing. */
        private record PrefixLimit(Site site, PlanAmount cost) {}

        /**
         * First-input chain ending at a stock leaf. Its firing capacity is computed from the leaf
         * upward: each level fires as often as its input supply and side limits allow, and its
         * output adds to the stock of the level above.
         */
        private record FirstInputPrefix(java.util.List<PrefixStep> steps, Site terminal,
                                         PlanAmount firstCost) {
            /**
             * Evaluated against the current state for each batch. Steps are stored top-down, so
             * the loop starts at the leaf. Example with one step: leaf stock 10, input cost 2,
             * output 3 and the step site's own stock 1 give 5 firings, 15 produced and supply 16.
             * With firstCost 4, the batch cap is 4.
             */
            private PlanAmount firingCapacity(GraphPlanningState state) {
                PlanAmount supply = state.availableExactByIdWide(terminal.what, terminal.keyId());
                for (int i = steps.size() - 1; i >= 0; i--) {
                    var step = steps.get(i);
                    PlanAmount firings = supply.divide(step.inputCost());
                    for (var limit : step.limits()) {
                        firings = firings.min(state.availableExactByIdWide(
                                limit.site().what, limit.site().keyId()).divide(limit.cost()));
                    }
                    PlanAmount produced = firings.multiply(step.outputPerCraft());
                    supply = state.availableExactByIdWide(step.site().what, step.site().keyId()).add(produced);
                }
                return supply.divide(firstCost);
            }
        }

        /** Supply of the key as recorded by the graph. */
        private static PlanAmount reservableStock(CraftGraph graph, AEKey key) {
            // Reads the supply recorded on the graph rather than the attempt's state.
            return graph.supplyAmount(key);
        }

        /**
         * Uses the long path when multiplier × firings fits a long and stays within the site's
         * long capacity. Otherwise it uses the wide request path, which may batch or chunk.
         */
        private void requestSlotUnits(Site site, long perCraft, long crafts) {
            if (WideMath.mulFitsLong(perCraft, crafts)) {
                long units = perCraft * crafts;
                if (units <= WideMath.roundUnits(site.amount)) {
                    request(site, units);
                    return;
                }
            }
            request(site, WideMath.mul(perCraft, crafts));
        }

        /**
         * Applies a batch of pattern firings: requests the inputs, inserts remainders and outputs,
         * and records the crafts and bytes.
         */
        private void fire(Site site, RouteOrdering.Route.Pattern route, long times) {
            // Slots are fetched, and built on first use, before any request.
            var slots = site.slotsFor(route);
            var pattern = route.pattern();
            int[] outputIds = outputIdsOf(pattern);
            var inputs = pattern.inputs();

            // Every input is requested before anything is inserted.
            for (int i = 0; i < inputs.size(); i++) {
                var input = inputs.get(i);
                switch (input.mode()) {
                    // NORMAL and FINITE_USE inputs consume multiplier units per firing. RETURNED
                    // and CONSUMED_RETURNING inputs are requested for one firing only.
                    case NORMAL, FINITE_USE -> requestSlotUnits(slots[i], input.multiplier(), times);
                    case RETURNED, CONSUMED_RETURNING -> {
                        request(slots[i], input.multiplier());
                        // Returned inputs are requested once; the remaining crafts only count bytes.
                        state.addStackBytes(input.key(), input.amountPerCraft(), WideMath.wideMul(input.multiplier(), times - 1));
                    }
                    default -> {}
                }
            }
            // Remainders go in only after all inputs were requested. FINITE_USE yields multiplier
            // × firings of its remainder key, RETURNED gives back the multiplier once, and
            // CONSUMED_RETURNING inserts nothing here.
            for (int i = 0; i < inputs.size(); i++) {
                var input = inputs.get(i);
                switch (input.mode()) {
                    case FINITE_USE -> {
                        if (WideMath.mulFitsLong(input.multiplier(), times)) {
                            state.insert(input.remainderKey(), input.multiplier() * times);
                        } else {
                            state.insert(input.remainderKey(), WideMath.mul(input.multiplier(), times));
                        }
                        state.addStackBytes(input.remainderKey(), WideMath.wideMul(input.multiplier(), times), 1);
                    }
                    case RETURNED -> {
                        state.insert(input.remainderKey(), input.multiplier());
                        state.addStackBytes(input.remainderKey(), input.multiplier(), times);
                    }
                    default -> {}
                }
            }

            // Keys that already received their net batch amount; created only for self-feeding
            // patterns.
            Set<AEKey> selfFeedCorrected = null;
            // Patterns without self-feeding inputs insert amount * times directly.
            boolean noSelfFeedingInput = !pattern.hasSelfFeedingInput();
            List<GenericStack> outputs = pattern.allOutputs();
            for (int i = 0; i < outputs.size(); i++) {
                var output = outputs.get(i);
                int outputId = outputIds[i];
                if (noSelfFeedingInput) {
                    // fastMul reports overflow as Long.MIN_VALUE, which sends the insert to the
                    // wide path.
                    long amount = fastMul(output.amount(), times);
                    if (amount != Long.MIN_VALUE) {
                        state.insertById(output.what(), outputId, amount);
                    } else {
                        state.insertByIdWide(output.what(), outputId,
                                WideMath.mul(output.amount(), times));
                    }
                    continue;
                }
                PlanAmount commit = WideMath.mul(output.amount(), times);
                // An output the pattern also consumes is inserted once per key as the net of the
                // batch: every craft after the first feeds on an earlier craft's output.
                PlanAmount consumedPerCraft = GraphPatternFlows.selfConsumedPerCraft(pattern, output.what());
                // Example: 2 out and 1 consumed per craft over 5 firings commits 2×5 − 1×4 = 6. A
                // later output entry for the same key commits zero, since the net is already
                // inserted.
                if (consumedPerCraft.signum() > 0) {
                    if (selfFeedCorrected == null) {
                        selfFeedCorrected = new HashSet<>();
                    }
                    if (selfFeedCorrected.add(output.what())) {
                        commit = GraphPatternFlows.outputPerCraftOf(pattern, output.what())
                                .multiply(PlanAmount.of(times))
                                .subtract(consumedPerCraft.multiply(PlanAmount.of(times - 1)));
                    } else {
                        commit = PlanAmount.ZERO;
                    }
                }
                state.insertByIdWide(output.what(), outputId, commit);
            }
            // Crafts and bytes are recorded per firing count, matching requestLinearWide.
            state.addCrafting(pattern.source(), times);
            state.addBytes(times);
        }

        /**
         * Multiplies two longs and returns Long.MIN_VALUE on overflow. The division check catches
         * overflow, and the −1 case covers the one product that division cannot detect. A true
         * product of Long.MIN_VALUE is reported the same way, which also sends the caller to the
         * wide path.
         */
        private static long fastMul(long a, long b) {
            long result = a * b;
            if (a != 0 && (result / a != b || (a == -1 && b == Long.MIN_VALUE))) return Long.MIN_VALUE;
            return result == Long.MIN_VALUE ? Long.MIN_VALUE : result;
        }
    }

    /**
     * One node of the request tree: a key, its unit amount and its ordered routes, plus lazily
     * built child slots and per-site caches. Sites are reused across attempts; only the planning
     * state changes.
     */
    private static final class Site {
        /**
         * Null for sites built without a tree. Key ids then default to 0, and slot bundles are
         * built without memoization.
         */
        private final @Nullable SiteTree tree;
        private final AEKey what;
        /**
         * Items per requested unit: the input's per-craft amount for slots, 1 for the root and
         * ring slots.
         */
        private final long amount;
        private final CraftGraph graph;
        private final boolean isRoot;
        /**
         * Fuzzy extract candidates; null marks an exact site that draws only its own key.
         */
        private final @Nullable List<GraphInput.Candidate> templates;
        /**
         * Variants a fuzzy site may draw, used to filter class members.
         */
        private final @Nullable Set<AEKey> validVariants;
        /**
         * Ring dependency sites build private slots and are not charged as materialized nodes.
         */
        private final boolean isRingDependency;
        private final boolean patternLeaf;
        /**
         * Cached key id, −1 until the first lookup.
         */
        private int whatId = -1;
        /**
         * Null until canBatchWide decides.
         */
        private @Nullable Boolean wideBatchable;
        private final List<RouteOrdering.Route> routes;
        /**
         * Number of pattern routes. It sizes the slot table, and a count above one switches to
         * batched firing.
         */
        private final int patternRouteCount;
        /**
         * The same routes with patterns first, used by non-root sites outside simulation.
         */
        private final List<RouteOrdering.Route> routesPatternFirst;
        /**
         * Child slots per pattern route, indexed by the route's slot index and filled on first
         * firing.
         */
        private @Nullable Site[][] patternSlots;
        private boolean slotsBuilt;
        /**
         * Dependency sites for ring seeds and net ring inputs, keyed by item.
         */
        private @Nullable Map<AEKey, Site> ringSlots;
        private @Nullable FuzzyTemplate[] fuzzyTemplates;
        private @Nullable java.util.Set<Object> producibleFamiliesCache;
        private @Nullable java.util.Map<Object, PlanAmount> stockByFamilyCache;

        /**
         * A fuzzy candidate resolved to its class key id, its valid member ids in order, and its
         * per-unit amount.
         */
        private record FuzzyTemplate(AEKey classKey, int classKeyId, int[] sourceIds, long amount) {}

        /**
         * Routes, pattern count and pattern-first order are taken from the bundle.
         */
        private Site(@Nullable SiteTree tree, AEKey what, long amount, CraftGraph graph, boolean isRoot,
                     boolean isRingDependency, boolean patternLeaf,
                     @Nullable List<GraphInput.Candidate> templates,
                     @Nullable Set<AEKey> validVariants,
                     RouteOrdering.RouteBundle routes) {
            this.tree = tree;
            this.what = what;
            this.amount = amount;
            this.graph = graph;
            this.isRoot = isRoot;
            this.isRingDependency = isRingDependency;
            this.patternLeaf = patternLeaf;
            this.templates = templates;
            this.validVariants = validVariants;
            this.routes = routes.routes();
            this.patternRouteCount = routes.patternRouteCount();
            this.routesPatternFirst = routes.patternFirst();
            // A site without pattern routes has no slots to build.
            this.slotsBuilt = patternRouteCount == 0;
        }

        /**
         * Allocates the slot table and, once per site, charges one materialized node per pattern
         * input across all pattern routes. Ring dependency sites are not charged.
         */
        private void countAllSlots() {
            // Sized by the pattern route count; entries stay null until slotsFor fills them.
            this.patternSlots = new Site[patternRouteCount][];
            // Each pattern route adds its input count, since each input becomes one child site.
            boolean charge = !isRingDependency && tree != null;
            if (charge) for (var route : routes) {
                if (route instanceof RouteOrdering.Route.Pattern p) {
                    tree.materializedNodes += p.pattern().inputs().size();
                }
            }
            this.slotsBuilt = true;
        }

        /**
         * Resolved lazily through the tree's key index; without a tree the id is 0.
         */
        private int keyId() {
            if (whatId < 0) {
                whatId = tree != null ? tree.keys.idOf(what) : 0;
            }
            return whatId;
        }

        /**
         * Uses the dense view when present and the graph's emittable set otherwise.
         */
        private boolean isEmittable() { int id = keyId(); return tree != null && tree.ids != null ? tree.ids.isEmittable(id) : graph.emittable().contains(what); }

        /**
         * Built once per site from graph producers and emittable keys; families are compared by
         * primary key.
         */
        private boolean familyProducible(Object family) {
            var produced = producibleFamiliesCache;
            if (produced == null) {
                produced = new java.util.HashSet<>();
                for (var entry : graph.producersByOutput().entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                        produced.add(entry.getKey().getPrimaryKey());
                    }
                }
                for (var key : graph.emittable()) {
                    if (key != null) {
                        produced.add(key.getPrimaryKey());
                    }
                }
                producibleFamiliesCache = produced;
            }
            return produced.contains(family);
        }

        /**
         * Sums the graph's positive stock by primary key once per site; an unknown family has
         * zero.
         */
        private PlanAmount familyStock(Object family) {
            var summary = stockByFamilyCache;
            if (summary == null) {
                summary = new java.util.HashMap<>();
                for (var held : graph.stock().entrySet()) {
                    if (held.getKey() != null && held.getValue() != null && held.getValue() > 0L) {
                        Object primary = held.getKey().getPrimaryKey();
                        summary.merge(primary,
                                PlanAmount.of(held.getValue()), PlanAmount::add);
                    }
                }
                stockByFamilyCache = summary;
            }
            return summary.getOrDefault(family, PlanAmount.ZERO);
        }

        /**
         * Resolves each template once. Members come from the dense view, else the graph's class
         * variants, else the candidate key alone; members outside validVariants are dropped and
         * order is kept. Counting first sizes the array exactly. Only fuzzy sites with a tree
         * reach this.
         */
        private FuzzyTemplate[] fuzzyTemplates() {
            var cached = fuzzyTemplates;
            if (cached != null) return cached;
            cached = new FuzzyTemplate[templates.size()];
            for (int index = 0; index < cached.length; index++) {
                var candidate = templates.get(index);
                int classKeyId = tree.keys.idOf(candidate.key());
                int[] members = tree.ids == null ? null : tree.ids.classMemberIds(classKeyId);
                if (members == null) {
                    var variants = graph.classVariants().get(candidate.key());
                    if (variants == null) {
                        members = new int[]{classKeyId};
                    } else {
                        members = new int[variants.size()];
                        for (int i = 0; i < members.length; i++) {
                            members[i] = tree.keys.idOf(variants.get(i));
                        }
                    }
                }
                int valid = 0;
                for (int member : members) {
                    if (validVariants.contains(tree.keys.keyOf(member))) {
                        valid++;
                    }
                }
                int[] sourceIds = new int[valid];
                int insertAt = 0;
                for (int member : members) {
                    if (validVariants.contains(tree.keys.keyOf(member))) {
                        sourceIds[insertAt++] = member;
                    }
                }
                cached[index] = new FuzzyTemplate(candidate.key(), classKeyId, sourceIds, candidate.amount());
            }
            fuzzyTemplates = cached;
            return cached;
        }

        /**
         * Slots of non-ring sites are shared per pattern across the tree, so a later route sees the
         * supply already consumed; ring dependency sites build their own.
         */
        private Site[] buildSlots(GraphPattern pattern) {
            // Ring dependency sites and sites without a tree build fresh slots on each call.
            if (isRingDependency || tree == null) {
                return buildSlotsInner(pattern);
            }
            Site[] cached = tree.sharedSlots.get(pattern);
            if (cached == null) {
                cached = buildSlotsInner(pattern);
                tree.sharedSlots.put(pattern, cached);
            }
            return cached;
        }

        /**
         * Creates one child site per input, carrying the input's per-craft amount, fuzzy
         * candidates and valid variants; ring dependency status is inherited.
         */
        private Site[] buildSlotsInner(GraphPattern pattern) {
            var inputs = pattern.inputs();
            var slots = new Site[inputs.size()];
            // Route bundles are memoized per pattern when a tree is present.
            var bundles = tree != null
                    ? tree.slotBundlesFor(pattern) : assembleSlotBundles(graph, pattern);
            for (int i = 0; i < slots.length; i++) {
                var input = inputs.get(i);
                slots[i] = new Site(tree, input.key(), input.amountPerCraft(), graph, false, isRingDependency,
                        input.selfBlocked(), input.extractCandidates(), input.validVariants(), bundles[i]);
            }
            return slots;
        }

        /**
         * Returns the slot array for a route, allocating the table and building the array the
         * first time the route fires.
         */
        private Site[] slotsFor(RouteOrdering.Route.Pattern route) {
            if (!slotsBuilt) {
                countAllSlots();
            }
            int index = route.slotIndex();
            Site[] slots = patternSlots[index];
            if (slots == null) {
                slots = buildSlots(route.pattern());
                patternSlots[index] = slots;
            }
            return slots;
        }

        /**
         * Lazily built ring dependency sites for seeds and net ring inputs, kept outside the
         * shared slot table.
         */
        private Site ringSlot(AEKey what) {
            // Created on first ring use. Each dependency site has unit amount 1 and non-root
            // routes.
            if (ringSlots == null) {
                ringSlots = new HashMap<>();
            }
            return ringSlots.computeIfAbsent(what, key -> new Site(tree, key, 1, graph, false,
                    true, false, null, null, routes(graph, key, false)));
        }
    }

    /** Route bundles for each input of a pattern; self-blocked inputs get none. */
    private static RouteOrdering.RouteBundle[] assembleSlotBundles(CraftGraph graph, GraphPattern pattern) {
        // Self-blocked inputs get no routes, so they can only be drawn from stock.
        var inputs = pattern.inputs();
        var bundles = new RouteOrdering.RouteBundle[inputs.size()];
        for (int i = 0; i < bundles.length; i++) {
            var input = inputs.get(i);
            bundles[i] = input.selfBlocked()
                    ? RouteOrdering.RouteBundle.EMPTY : routes(graph, input.key(), false);
        }
        return bundles;
    }

    /**
     * Builds a site's routes from patterns that produce the key and ring macros that enter it.
     * Root-only macros are dropped, except the first one when building for the root; the rest are
     * kept, and RouteOrdering decides the order.
     */
    private static RouteOrdering.RouteBundle routes(CraftGraph graph, AEKey what, boolean root) {
        var patterns = graph.producersByOutput().getOrDefault(what, List.of());
        var entryMacros = graph.ringMacrosByEntry().getOrDefault(what, List.of());
        if (patterns.isEmpty() && entryMacros.isEmpty()) {
            return RouteOrdering.RouteBundle.EMPTY;
        }
        var nonRootMacros = new ArrayList<RingMacro>(entryMacros.size());
        RingMacro rootMacro = null;
        for (var macro : entryMacros) {
            if (macro.rootOnly()) {
                if (root && rootMacro == null) {
                    rootMacro = macro;
                }
            } else {
                nonRootMacros.add(macro);
            }
        }
        return RouteOrdering.assembleRoutes(patterns, nonRootMacros, rootMacro);
    }

    /**
     * Upper bound on how many items the graph could supply per key and how often each pattern or
     * ring could fire. It is computed from recorded supply plus the bounded output of the
     * producers, and all results are memoized per instance. Values at or above UNBOUNDED mean no
     * finite bound.
     */
    private static final class CapacityUpperBound {
        /**
         * Sentinel of 2^256; any sum that contains it stays at or above it.
         */
        private static final PlanAmount UNBOUNDED = PlanAmount.of(BigInteger.ONE.shiftLeft(256));
        private final CraftGraph graph;
        private final Map<AEKey, PlanAmount> keyCaps = new HashMap<>();
        private final Map<GraphPattern, PlanAmount> patternFirings = new IdentityHashMap<>();
        private final Map<RingMacro, PlanAmount> macroFirings = new IdentityHashMap<>();

        private CapacityUpperBound(CraftGraph graph) {
            this.graph = graph;
        }

        static boolean isUnbounded(PlanAmount value) {
            return value.compareTo(UNBOUNDED) >= 0;
        }

        /**
         * Passes the sentinel through instead of multiplying it.
         */
        static PlanAmount scaleByOutput(PlanAmount firings, long outputPerCraft) {
            if (isUnbounded(firings)) {
                return UNBOUNDED;
            }
            return firings.multiply(PlanAmount.of(outputPerCraft));
        }

        /**
         * Key cap: graph supply plus the output capacity of each producing pattern, entering ring
         * macro, byproduct and remainder source, floored at zero; emittable keys are unbounded.
         * Example: supply 5 plus one pattern bounded at 3 firings of 2 each gives 11. The
         * provisional sentinel makes cycles end.
         */
        private PlanAmount supplyWide(AEKey key) {
            if (graph.emittable().contains(key)) {
                return UNBOUNDED;
            }
            PlanAmount memo = keyCaps.get(key);
            if (memo != null) {
                return memo;
            }
            // The key counts as unbounded while it is being computed, so cycles terminate.
            keyCaps.put(key, UNBOUNDED);
            PlanAmount cap = graph.supplyAmount(key);

            var producers = graph.producersByOutput().get(key);
            if (producers != null) {
                for (var pattern : producers) {
                    cap = cap.add(scaleByOutput(firingBound(pattern), pattern.outputPerCraft()));
                }
            }
            for (RingMacro macro : graph.ringMacrosByEntry().getOrDefault(key, List.of())) {
                cap = cap.add(scaleByOutput(ringMacroFiringBound(macro), macro.entryOutputPerCycle()));
            }

            var byproduct = graph.byproductSupply().get(key);
            if (byproduct != null) {
                for (var production : byproduct) {
                    cap = cap.add(scaleByOutput(firingBound(production.pattern()), production.amountPerCraft()));
                }
            }
            var remainder = graph.remainderSupply().get(key);
            if (remainder != null) {
                for (var production : remainder) {
                    cap = cap.add(scaleByOutput(firingBound(production.pattern()), production.amountPerCraft()));
                }
            }

            // Negative totals are clamped to zero.
            cap = cap.max(PlanAmount.ZERO);
            keyCaps.put(key, cap);
            return cap;
        }

        /** Stock-only supply: emittable keys are unbounded, others count only the recorded supply. */
        private PlanAmount stockOnlyWide(AEKey key) {
            // Used for self-blocked inputs.
            return graph.emittable().contains(key) ? UNBOUNDED : graph.supplyAmount(key);
        }

        /**
         * A non-positive cost or unbounded supply gives no limit; otherwise the result is supply
         * over cost, e.g. 12 over 4 is 3 firings.
         */
        private static PlanAmount dividedCap(PlanAmount available, PlanAmount cost) {
            if (cost.signum() <= 0 || isUnbounded(available)) return UNBOUNDED;
            return available.divide(cost);
        }

        private PlanAmount dividedCap(PlanAmount available, long cost) {
            return dividedCap(available, PlanAmount.of(cost));
        }

        /**
         * Pattern firing bound: the smallest bound over its consumed inputs, with RETURNED and
         * CONSUMED_RETURNING inputs imposing none. A provisional sentinel makes cycles through
         * this pattern end, and a pattern with no limiting input stays unbounded.
         */
        private PlanAmount firingBound(GraphPattern pattern) {
            PlanAmount memo = patternFirings.get(pattern);
            if (memo != null) return memo;
            patternFirings.put(pattern, UNBOUNDED);
            PlanAmount cap = UNBOUNDED;
            for (GraphInput input : pattern.inputs()) {
                if (input.mode() == GraphInput.Mode.RETURNED || input.mode() == GraphInput.Mode.CONSUMED_RETURNING) {
                    continue;
                }
                final PlanAmount inputCap;
                if (input.selfBlocked()) {
                    // Self-blocked inputs are bounded by stock only.
                    inputCap = input.extractCandidates() == null
                            ? dividedCap(stockOnlyWide(input.key()),
                                    unitCost(input.amountPerCraft(), input.multiplier()))
                            : fuzzyFiringBound(input, true);
                } else if (input.extractCandidates() != null) {
                    inputCap = fuzzyFiringBound(input, false);
                } else {
                    inputCap = dividedCap(supplyWide(input.key()),
                            unitCost(input.amountPerCraft(), input.multiplier()));
                }
                if (!isUnbounded(inputCap)) {
                    cap = cap.min(inputCap);
                }
            }
            patternFirings.put(pattern, cap);
            return cap;
        }

        /**
         * Items consumed per firing: per-craft amount times multiplier.
         */
        private static PlanAmount unitCost(long perCraft, long multiplier) {
            return WideMath.mul(perCraft, multiplier);
        }

        /**
         * Sum of the per-variant firing bounds of a fuzzy input; unbounded if the input key is
         * emittable or any variant is unbounded.
         */
        private PlanAmount fuzzyFiringBound(GraphInput input, boolean stockOnly) {
            // An emittable input key imposes no limit.
            if (graph.emittable().contains(input.key())) return UNBOUNDED;
            var variantFirings = new HashMap<AEKey, PlanAmount>();
            for (GraphInput.Candidate candidate : input.extractCandidates()) {
                var members = graph.classVariants().get(candidate.key());
                if (members == null) {
                    addFuzzyVariantCapacity(input, candidate, candidate.key(), stockOnly, variantFirings);
                    continue;
                }
                for (AEKey member : members) {
                    addFuzzyVariantCapacity(input, candidate, member, stockOnly, variantFirings);
                }
            }
            // Any unbounded variant makes the whole input unbounded.
            PlanAmount cap = PlanAmount.ZERO;
            for (PlanAmount memberCap : variantFirings.values()) {
                if (isUnbounded(memberCap)) {
                    return UNBOUNDED;
                }
                cap = cap.add(memberCap);
            }
            return cap;
        }

        /**
         * Variants outside validVariants, or with a non-positive cost, are ignored.
         */
        private void addFuzzyVariantCapacity(GraphInput input, GraphInput.Candidate candidate,
                                             AEKey member, boolean stockOnly,
                                             Map<AEKey, PlanAmount> variantFirings) {
            if (!input.validVariants().contains(member)) return;
            PlanAmount cost = unitCost(candidate.amount(), input.multiplier());
            if (cost.signum() <= 0) return;
            // A variant reachable through several candidates keeps its largest bound.
            PlanAmount memberCap = dividedCap(stockOnly ? stockOnlyWide(member) : supplyWide(member), cost);
            variantFirings.merge(member, memberCap, PlanAmount::max);
        }

        /**
         * Ring cycles are bounded by the scarcest net input: supply over per-cycle need, minimized
         * across inputs. The result is memoized, with a provisional sentinel for cycles.
         */
        private PlanAmount ringMacroFiringBound(RingMacro macro) {
            PlanAmount memo = macroFirings.get(macro);
            if (memo != null) return memo;
            macroFirings.put(macro, UNBOUNDED);
            PlanAmount cap = UNBOUNDED;
            for (Object2LongMap.Entry<AEKey> input : macro.netInputs()) {
                cap = cap.min(dividedCap(supplyWide(input.getKey()), input.getLongValue()));
            }
            macroFirings.put(macro, cap);
            return cap;
        }
    }
}

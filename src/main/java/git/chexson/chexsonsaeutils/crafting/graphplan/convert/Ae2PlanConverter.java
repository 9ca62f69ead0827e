/*
 * Turns a solved graph-planning state into an AE2 crafting plan. toPlan captures the wide missing,
 * used and emitted ledgers, the wide craft counts and the graph's unbounded supplies, then
 * branches. A graph with any cycle goes to toRecursivePlan, which builds a CraftingPlan from
 * clamped ledgers plus ring extractions and wraps it in a RecursiveCraftingPlan with per-pattern
 * inputs and a material bill. An acyclic graph gets a plain CraftingPlan, wrapped in a
 * WideAmountCraftingPlan only when some value needs the wide form.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.convert;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftSnapshot;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;
import git.chexson.chexsonsaeutils.bigint.WideMath;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphInput;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphPattern;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.GraphPlanningState;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.MaterialClosureGate;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.SolveResult;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursiveCraftingPlan;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountCraftingPlan;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class Ae2PlanConverter {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Ae2PlanConverter() {}

    /**
     * The snapshots are captured before the cycle check because both branches hand them to their
     * plan wrappers.
     */
    public static ICraftingPlan toPlan(SolveResult result,CraftGraph graph){
        GraphPlanningState state = result.state();
        WideLedgerSnapshot wideLedgers = WideLedgerSnapshot.capture(
                state.missing(),
                state.used(),
                state.emitted()
        );
        WideCraftSnapshot wideCrafts = WideCraftSnapshot.capture(state.craftsWide());
        Set<AEKey> unboundedKeys = graph.supplyTruth().unboundedSupplies();

        logWideCrafts(graph,wideCrafts);

        // Any cycle kind other than NONE routes to the recursive plan, so the base plan below
        // never includes ring extractions.
        if(graph.cycleKind() != CraftGraph.CycleKind.NONE){
            return toRecursivePlan(result,graph,state,wideLedgers,wideCrafts,unboundedKeys);
        }

        // CraftingPlan takes long counts, so crafts and the byte total are the narrowed views
        // here.
        Map<IPatternDetails,Long> crafts = state.craftsWide().orderedLongView();

        CraftingPlan base = new CraftingPlan(
                new GenericStack(graph.target(),result.finalAmount()),
                Ae2Amounts.toLong(state.byteAccount().value()),
                result.simulation(),
                graph.multiplePaths(),
                state.usedItems(),
                state.emittedItems(),
                state.missingItems(),
                crafts
        );

        if(GraphDiagnostics.active()){
            GraphDiagnostics.log(
                    "convert base target=%s finalAmount=%d bytes=%d simulation=%s "
                            + "ringRewrite=false missing=%s recursive=false wideCraftKeys=%d",
                    graph.target(),
                    result.finalAmount(),
                    base.bytes(),
                    base.simulation(),
                    base.missingItems(),
                    wideCrafts.size()
            );
        }

        // Any one of these forces the wrapper: a byte total or exact final amount that is not
        // isFast, a non-empty wide ledger or craft snapshot, or at least one unbounded supply key.
        // With none of them the base plan is returned as is.
        boolean needsWide= !state.byteAccount().value().isFast()
                || !result.exactFinalAmount().isFast()
                || !wideLedgers.isEmpty()
                || !wideCrafts.isEmpty()
                || !unboundedKeys.isEmpty();

        if(!needsWide){
            return base;
        }

        // The exact final amount is passed only when it is not isFast; otherwise null is passed.
        return new WideAmountCraftingPlan(
                base,
                wideLedgers,
                wideCrafts,
                unboundedKeys,
                result.exactFinalAmount().isFast() ? null : result.exactFinalAmount(),
                state.byteAccount().value()
        );
    }

    /**
     * Logs at info level, and only when at least one wide craft count was captured.
     */
    private static void logWideCrafts(CraftGraph graph,WideCraftSnapshot wideCrafts){
        if(wideCrafts.isEmpty()){
            return;
        }

        LOGGER.info(
                "Graph plan wide craft counts: target={} wideCraftKeys={} wideCrafts={} （patternTimes 交饱和代表值，真值随计划对象出门）",
                graph.target(),
                wideCrafts.size(),
                wideCrafts
        );
    }

    private static ICraftingPlan toRecursivePlan(
            SolveResult result,
            CraftGraph graph,
            GraphPlanningState state,
            WideLedgerSnapshot wideLedgers,
            WideCraftSnapshot wideCrafts,
            Set<AEKey> unboundedKeys
    ) {
        Map<IPatternDetails, Long> crafts = state.craftsWide().orderedLongView();
        GenericStack finalOutput = new GenericStack(
                graph.target(),
                result.finalAmount());

        long bytes = Ae2Amounts.toLong(state.byteAccount().value());

        // Used items skip the target's id and clamp negatives to zero; positive ring extractions
        // are then merged by maximum, not added, so a key used 5 and extracted 8 ends at 8.
        KeyCounter combinedUsedItems = new KeyCounter();
        int finalId = state.idOf(graph.target());
        state.used().forEachPresentExcept(finalId, (key, narrowed) ->
                combinedUsedItems.add(key, Math.max(0L, narrowed)));
        mergeRecursiveInitialWide(combinedUsedItems, state.ringExtractions());

        KeyCounter recursiveInitialItems = new KeyCounter();
        KeyCounter internalItems = new KeyCounter();
        // Negative extractions are skipped but zero is kept, unlike the positive-only merge above;
        // both counters start with the same entries.
        state.ringExtractions().forEachPresent((key, narrowed) -> {
            if (narrowed < 0L) {
                return;
            }
            recursiveInitialItems.add(key, narrowed);
            internalItems.add(key, narrowed);
        });
        // Each internal item then takes the larger of its extraction and its positive internal
        // reserve.
        mergeInternalReserve(internalItems, state.recursiveInternalItems());

        KeyCounter emittedItems = new KeyCounter();
        // Emitted and missing ledgers are clamped at zero the same way.
        state.emitted().forEachPresent((key, narrowed) ->
                emittedItems.add(key, Math.max(0L, narrowed)));

        KeyCounter missingItems = new KeyCounter();
        state.missing().forEachPresent((key, narrowed) ->
                missingItems.add(key, Math.max(0L, narrowed)));

        if (GraphDiagnostics.active()) {
            StringBuilder detail = new StringBuilder();
            // Shows at most 12 missing entries: on the 13th, shown becomes 13, so with 15 missing
            // keys the suffix reads ...(+3), the three not shown.
            int shown = 0;
            for (Object2LongMap.Entry<AEKey> entry : missingItems) {
                if (shown++ >= 12) {
                    detail.append(" ...(+").append(missingItems.size() - shown + 1).append(')');
                    break;
                }
                // shown is already incremented, so only the first entry has no separator.
                if (shown > 1) {
                    detail.append(", ");
                }
                detail.append(entry.getKey()).append(" x ").append(entry.getLongValue());
            }
            GraphDiagnostics.log(
                    "convert recursive target=%s finalAmount=%d bytes=%d "
                            + "missingCount=%d missing=[%s] usedKeys=%d emittedKeys=%d "
                            + "crafts=%d wideCraftKeys=%d",
                    graph.target(),
                    result.finalAmount(),
                    bytes,
                    missingItems.size(),
                    detail,
                    combinedUsedItems.size(),
                    emittedItems.size(),
                    crafts.size(),
                    wideCrafts.size());
        }

        CraftingPlan merged = new CraftingPlan(
                finalOutput,
                bytes,
                result.simulation(),
                graph.multiplePaths(),
                combinedUsedItems,
                emittedItems,
                missingItems,
                crafts);

        Map<AEItemKey, Map<AEKey, Long>> selected = buildSelectedPatternInputs(crafts, graph);
        MaterialClosureGate.MaterialPlanBill materialBill = MaterialClosureGate.buildMaterialPlan(state, graph, result.exactFinalAmount());
        return new RecursiveCraftingPlan(
                merged,
                recursiveInitialItems,
                internalItems,
                result.finalAmount(),
                selected,
                materialBill.assigned(),
                wideLedgers,
                wideCrafts,
                unboundedKeys,
                materialBill.envelopes(),
                result.exactFinalAmount().isFast() ? null : result.exactFinalAmount(),
                state.byteAccount().value());
    }

    private static Map<AEItemKey, Map<AEKey, Long>> buildSelectedPatternInputs(Map<IPatternDetails, Long> crafts, CraftGraph graph) {
        Map<AEItemKey, Map<AEKey, Long>> selected = new HashMap<>();
        for (Map.Entry<IPatternDetails, Long> entry : crafts.entrySet()) {
            // The craft count only gates inclusion; the amounts collected below are per single
            // craft.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0L) {
                continue;
            }
            IPatternDetails pattern = entry.getKey();
            // Patterns whose definition is not an item key, or that have no compiled graph
            // pattern, contribute nothing.
            if (!(pattern.getDefinition() instanceof AEItemKey definition)) {
                continue;
            }
            GraphPattern compiled = graph.patternsBySource().get(pattern);
            if (compiled == null) {
                continue;
            }
            Map<AEKey, Long> inner = null;
            for (GraphInput input : compiled.inputs()) {
                // Per-craft amount times multiplier, e.g. 4 per craft with multiplier 3 gives 12.
                long amount = WideMath.wideMul(input.amountPerCraft(), input.multiplier());
                if (input.key() == null || amount <= 0L) {
                    continue;
                }
                // The inner map is fetched or created on the first positive input, so a pattern
                // with none leaves no entry; patterns sharing a definition share one inner map,
                // and equal keys are summed.
                if (inner == null) {
                    inner = selected.get(definition);
                    if (inner == null) {
                        inner = new HashMap<>();
                        selected.put(definition, inner);
                    }
                }
                inner.merge(input.key(), amount, Long::sum);
            }
        }
        // 收尾一次性建成不可变映射；无选定栈时直接返回共享空映射。
        return selected.isEmpty()
                ? Map.of()
                : Map.copyOf(selected);
    }

    /**
     * Keeps the larger of the existing count and the positive reserve amount narrowed by
     * Ae2Amounts.toLong: existing 5 with reserve 3 stays 5, reserve 8 raises it to 8; non-positive
     * reserve amounts are ignored.
     */
    private static void mergeInternalReserve(
            KeyCounter target,
            WideKeyCounter reserve) {
        for (AEKey key : reserve.keys()) {
            PlanAmount amount = reserve.getAmount(key);
            if (amount.signum() > 0) {
                long narrowed = Ae2Amounts.toLong(amount);
                target.set(key, Math.max(target.get(key), narrowed));
            }
        }
    }

    /**
     * Same max-merge as mergeInternalReserve, over the ring extractions' narrowed longs, so only
     * positive values can raise a count.
     */
    private static void mergeRecursiveInitialWide(
            KeyCounter target,
            WideKeyCounter ringExtractions) {
        ringExtractions.forEachPresent((key, narrowed) -> {
            if (narrowed > 0L) {
                target.set(key, Math.max(target.get(key), narrowed));
            }
        });
    }
}

/*
 * Post-solve steps turn a ledger result into an AE2 crafting plan. Missing amounts are reconciled
 * against simulated extraction from network storage. Cache retention is handed to
 * RetentionApplier, plans carrying negative values are declined, and Ae2PlanConverter does the
 * conversion. A declined solve that carries a per-key shortage ledger becomes a simulation plan,
 * together with a readable summary of its largest gaps. The session runs these in order:
 * reconcile, retention, negative-value check, convert.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.engine;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.CraftingPlan;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCeilings;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;
import git.chexson.chexsonsaeutils.crafting.graphplan.convert.Ae2PlanConverter;
import git.chexson.chexsonsaeutils.crafting.graphplan.convert.RetentionApplier;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphInput;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphPattern;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.GraphPlanningState;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.SolveResult;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountCraftingPlan;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * {@link GraphPlanningSession} 求解后的后处理 — 对账仓库模拟抽取、缓存保留、负值判定，
 * 以及把 state 转成 {@link ICraftingPlan}。
 */
public final class GraphPlanPostProcessor {
    private static final Logger LOGGER = LogUtils.getLogger();

    private GraphPlanPostProcessor() {
    }

    /**
     * 在网络仓库上模拟抽取，把规划器认为"缺失"的物品削减为仍然缺少的量。
     *
     * <p>库存恰为 long 饱和，或缺失超出 long 账本且抽取结果饱和时，long 探针判不了够不够，
     * 该缺口交给提交阶段判定。缺失全部对账完毕时结果不再是模拟。
     */
    public static SolveResult reconcileMissingWithStorage(SolveResult result, @Nullable MEStorage storage,
                                                          @Nullable ICraftingService craftingService) {
        // Only a result still marked as simulation is reconciled. Without storage the same result
        // object comes back untouched, so nothing is probed.
        if (!result.simulation() || storage == null) {
            return result;
        }
        GraphPlanningState state = result.state();
        // The stock listing is read lazily, at most once, when the first key with a positive long
        // shortage appears. A result with no such key never lists the storage.
        KeyCounter liveStock = null;
        for (AEKey key : state.missing().keys()) {
            // The exact BigInteger shortage decides deferral and logging. Its long view sizes the
            // extraction probe.
            BigInteger wideMissing = state.missing().getExactById(state.idOf(key));
            long missing = state.missing().getLongById(state.idOf(key));
            if (missing <= 0L) {
                continue;
            }
            if (liveStock == null) {
                liveStock = readLiveStock(storage);
            }
            // A listed count of exactly Long.MAX_VALUE is treated as saturated, so a long probe
            // cannot say whether stock suffices. The whole wide shortage is deferred instead of
            // probed. If the listing failed, the counter is empty, so no key hits this branch.
            if (liveStock.get(key) == Long.MAX_VALUE) {
                deferSaturatedMissingToSubmitLeg(state, key, PlanAmount.of(wideMissing));
                continue;
            }
            // The extraction is simulated, so nothing leaves storage. The plan has already taken
            // its used amount from the same storage, so the probe asks for that plus the long
            // view of the shortfall and only what lies beyond the used amount counts.
            long used = Math.max(0L, state.usedAmount(key));
            // This is a saturating addition. With used=10 and missing=4 the probe is 14, and a
            // storage answer of 12 gives extractable=2. With used=5 and missing=Long.MAX_VALUE-2,
            // used exceeds MAX-missing, so the probe clamps to Long.MAX_VALUE.
            long probe = used > Long.MAX_VALUE - missing ? Long.MAX_VALUE : used + missing;
            // The floor at zero covers storage that answers with less than the plan already uses.
            long extractable = Math.max(0L, storage.extract(key, probe, Actionable.SIMULATE, IActionSource.empty()) - used);
            // A shortage above the long account ceiling with a probe that returned the full
            // Long.MAX_VALUE is still undecidable in long terms. This needs used=0 and a saturated
            // answer, and the key is deferred like a saturated listing.
            if (wideMissing.compareTo(WideCeilings.LONG_ACCOUNT) > 0 && extractable == Long.MAX_VALUE) {
                deferSaturatedMissingToSubmitLeg(state, key, PlanAmount.of(wideMissing));
                continue;
            }
            // Only wide or long-saturated shortages are logged at info level. Ordinary keys stay
            // quiet unless diagnostics are active.
            if (wideMissing.compareTo(WideCeilings.LONG_ACCOUNT) > 0 || missing == Long.MAX_VALUE) {
                LOGGER.info("Graph planning shortage probe: key={} wideMissing={} extractable={}",
                        key, wideMissing, extractable);
            }
            if (GraphDiagnostics.active()) {
                GraphDiagnostics.log("reconcile key=%s missing=%d extractable=%d canEmitFor=%s",
                        key, missing, extractable, craftingService != null && craftingService.canEmitFor(key));
            }
            // Whatever storage can give beyond the used amount moves from missing to used. A key
            // may stay partly missing when extractable is below its shortage.
            if (extractable > 0L) {
                state.reduceMissing(key, extractable);
                state.addUsedForReconciliation(key, extractable);
                state.addStackBytes(key, extractable, 1L);
            }
        }
        // The simulation flag clears only when every missing entry has been reconciled or
        // deferred. Otherwise the result keeps simulation=true, and its state holds the reduced
        // shortages.
        return state.missing().isEmpty()
                ? result.withSimulation(false)
                : result;
    }

    /**
     * A RuntimeException while listing is logged and yields an empty counter. Every key then reads
     * zero, saturated deferral never fires, and probing still goes through extract.
     */
    private static KeyCounter readLiveStock(MEStorage storage) {
        KeyCounter liveStock = new KeyCounter();
        try {
            storage.getAvailableStacks(liveStock);
            return liveStock;
        } catch (RuntimeException failure) {
            LOGGER.info("Graph planning deferred shortage skipped: network stock unreadable —— {}", failure.toString());
            return new KeyCounter();
        }
    }

    /**
     * 网络只能报 {@link Long#MAX_VALUE} 封顶时，long 探针判不了够不够：把整份宽域缺口记为已对账，
     * 判定留给提交阶段。
     */
    private static void deferSaturatedMissingToSubmitLeg(GraphPlanningState state, AEKey key, PlanAmount wideMissing) {
        // The full wide shortage is cleared from missing and counted as used for reconciliation.
        // The key therefore no longer blocks the missing-empty check that ends simulation.
        LOGGER.info("Graph planning deferred shortage: network key={} reported={} simulated=未问 accept=deferred-to-submit wideMissing={} —— 哨兵报量在 long 域里判不了够不够，判决延后给提交腿只喂一刀认明给不给得起",
                key, Long.MAX_VALUE, wideMissing);
        state.reduceMissingWide(key, wideMissing);
        state.addUsedForReconciliationWide(key, wideMissing);
        state.addStackBytesWide(key, 1L, wideMissing);
    }

    /**
     * Both overloads pass the result's state to RetentionApplier. A non-null string is a decline
     * reason, which the session turns into a declined attempt.
     */
    @Nullable
    public static String applyRetention(SolveResult result, CraftGraph graph, long requestedAmount) {
        return RetentionApplier.apply(result.state(), graph, requestedAmount);
    }

    public static String applyRetention(SolveResult result, CraftGraph graph, PlanAmount requestedAmount) {
        return RetentionApplier.apply(result.state(), graph, requestedAmount);
    }

    /** 计划含负值时返回驳回理由，否则返回 null。 */
    @Nullable
    public static String conversionDecline(SolveResult result) {
        GraphPlanningState state = result.state();
        if (!state.hasNegativeExitValues()) {
            return null;
        }
        String negativeCrafts = state.negativeCraftDetails();
        // When the state can name the offending crafts, they are appended in brackets. Otherwise
        // the bare reason is returned.
        return negativeCrafts == null ? "negative plan values" : "negative plan values: crafts[" + negativeCrafts + "]";
    }

    /**
     * 把已解出的结果转成 {@link ICraftingPlan}。
     */
    public static ICraftingPlan convert(SolveResult result, CraftGraph graph) {
        // Only the wide-amount summary log and a diagnostics note run before delegating to
        // Ae2PlanConverter.
        Ae2Amounts.logWideSummary();
        if (GraphDiagnostics.active()) {
            GraphDiagnostics.log("graph.hostBatch disabled: per-pattern tasks + runtime multi-push");
        }
        return Ae2PlanConverter.toPlan(result, graph);
    }

    /**
     * 缺口报告：被驳回的解若自带逐键缺口账，就把它配成 simulation 计划，让终端报出缺少的物品。
     * 没有缺口账时只记日志并返回 null。
     */
    @Nullable
    public static ICraftingPlan shortagePlan(@Nullable PlanningAttemptResult attempt, CraftGraph graph) {
        // The chain is null-safe, so a null attempt, a missing declined ledger or an empty
        // shortage map all take the idle branch.
        SolveResult declined = attempt == null ? null : attempt.declinedLedger();
        Map<AEKey, PlanAmount> shortage = declined == null ? null : declined.shortage();
        if (shortage == null || shortage.isEmpty()) {
            LOGGER.info("Graph planning shortage report idle: target={} reason={} 判决没带逐键缺口账",
                    graph.target(), attempt == null ? "null" : attempt.declineReason());
            // With an empty map, describeHoles yields "keys=0 shown=0 []". It only adds context to
            // the idle log.
            LOGGER.info("Graph planning shortage holes idle: target={} {}", graph.target(), describeHoles(Map.<AEKey, PlanAmount>of(), graph, declined == null ? null : declined.state()));
            return null;
        }
        WideKeyCounter missingWide = new WideKeyCounter();
        KeyCounter missing = new KeyCounter();
        for (Map.Entry<AEKey, PlanAmount> entry : shortage.entrySet()) {
            // Null keys are skipped so neither counter receives them.
            if (entry.getKey() == null) {
                continue;
            }
            missingWide.add(entry.getKey(), entry.getValue());
            // The wide counter keeps exact amounts. The AE2 KeyCounter receives the long
            // conversion from Ae2Amounts.toLong, because CraftingPlan only holds longs.
            missing.add(entry.getKey(), Ae2Amounts.toLong(entry.getValue()));
        }
        LOGGER.info("Graph planning shortage report: target={} amount={} simulation=true shortage={}",
                graph.target(), declined.finalAmount(), shortage);
        LOGGER.info("Graph planning shortage holes: target={} {}", graph.target(), describeHoles(shortage, graph, declined.state()));
        // The base plan is a simulation with no used or emitted items, and only missing filled in.
        // The wide wrapper carries the exact missing ledger. The exact final amount is attached
        // only when it does not fit the fast form; otherwise null.
        CraftingPlan base = new CraftingPlan(new GenericStack(graph.target(), declined.finalAmount()), 0L, true, false,
                new KeyCounter(), new KeyCounter(), missing, Map.of());
        PlanAmount exact = declined.exactFinalAmount();
        return new WideAmountCraftingPlan(base, WideLedgerSnapshot.capture(missingWide, null, null), null, Set.of(),
                exact.isFast() ? null : exact);
    }

    /** 驳回缺口的可读描述：每个缺口键后跟能造它的配方与次数，每条配方后跟它所需材料的现状。 */
    private static String describeHoles(Map<AEKey, PlanAmount> shortage, CraftGraph graph,
                                        @Nullable GraphPlanningState state) {
        // Rows are sorted by exact shortage, largest first, and at most three keys are shown. For
        // shortage {A=10, B=500, C=7, D=50}, B, D and A appear, and the prefix is "keys=4
        // shown=3".
        ArrayList<Map.Entry<AEKey, PlanAmount>> rows = new ArrayList<>(shortage.entrySet());
        rows.sort((left, right) -> right.getValue().exactValue().compareTo(left.getValue().exactValue()));
        Map<AEKey, List<GraphPattern>> producersByOutput = graph.producersByOutput();
        int keysTotal = shortage.size();
        int keysShown = Math.min(3, rows.size());
        StringBuilder described = new StringBuilder("[");
        for (int index = 0; index < keysShown; index++) {
            AEKey key = rows.get(index).getKey();
            List<GraphPattern> producers = producersByOutput.getOrDefault(key, List.of());
            if (index > 0) {
                described.append(' ');
            }
            described.append(key)
                    .append(" short=").append(rows.get(index).getValue().exactValue())
                    .append(" producers=").append(producers.size());
            int listed = 0;
            // At most two producer patterns are described per shown key, even when more exist.
            for (GraphPattern producer : producers) {
                if (listed >= 2) {
                    break;
                }
                if (listed > 0) {
                    described.append(',');
                }
                // Times shows "?" when no state was supplied or the pattern has no crafts entry.
                PlanAmount times = state == null ? null : state.craftsWide().getAmount(producer.source());
                described.append("[")
                        .append(producer.source().getDefinition())
                        .append('#').append(producer.source().getClass().getSimpleName())
                        .append(" times=").append(times == null ? "?" : Ae2Amounts.toLong(times))
                        .append(" in=").append(describeInputs(producer, shortage, graph))
                        .append(']');
                listed++;
            }
        }
        return "keys=" + keysTotal + " shown=" + keysShown + " " + described.append(']');
    }

    /**
     * An input with a gap shows "short" plus its exact shortage; others show "stock" plus the
     * graph stock, or 0 if absent. After the third listed input, "..." is appended whether or not
     * more inputs follow.
     */
    private static String describeInputs(GraphPattern producer, Map<AEKey, PlanAmount> shortage, CraftGraph graph) {
        StringBuilder described = new StringBuilder("[");
        int listed = 0;
        for (GraphInput input : producer.inputs()) {
            if (input == null || input.key() == null) {
                continue;
            }
            if (listed > 0) {
                described.append(',');
            }
            PlanAmount gap = shortage.get(input.key());
            described.append(input.key()).append('=')
                    .append(gap == null
                            ? "stock" + graph.stock().getOrDefault(input.key(), 0L)
                            : "short" + gap.exactValue());
            if (++listed >= 3) {
                described.append("...");
                break;
            }
        }
        return described.append(']').toString();
    }
}

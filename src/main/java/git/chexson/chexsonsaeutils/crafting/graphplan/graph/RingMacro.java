/*
 * Treats one self-contained crafting ring as a single macro step and sizes plans from it. The
 * entry key comes from ringId, and the entry output per cycle comes from netOutputs.
 * seedRepaymentCycles turns borrowed retained seed into extra cycles, and plannedWithSeedReturn
 * converts those cycles into extra entry output on top of a request. internallyBalancedFirings
 * uses netFlowOf over memberFlows to check rounded member firings, and replaces them with whole
 * cycles of executionRatio when the ring would run short inside.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.recursive.CompressedRing;
import git.chexson.chexsonsaeutils.crafting.recursive.RingId;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 自成环聚合宏: 环入口、单轮净输入/净输出、催化剂、启动种子与成员执行比例。
 * @param startupSeeds 启动种子 key -> 数量
 * @param executionRatio 每轮周期每成员的执行次数
 * @param memberFlows 每成员整周期边界正/负流
 * @param rootOnly 是否根契约
 */
public record RingMacro(
        RingId ringId,
        KeyCounter netInputs,
        KeyCounter netOutputs,
        KeyCounter catalysts,
        Map<AEKey, PlanAmount> startupSeeds,
        Map<IPatternDetails, Long> executionRatio,
        Map<IPatternDetails, CompressedRing.PatternFlow> memberFlows,
        boolean rootOnly) {
    /**
     * Form without explicit seeds: each catalyst key, with its count, becomes a startup seed.
     */
    public RingMacro(
            RingId ringId,
            KeyCounter netInputs,
            KeyCounter netOutputs,
            KeyCounter catalysts,
            Map<IPatternDetails, Long> executionRatio,
            Map<IPatternDetails, CompressedRing.PatternFlow> memberFlows,
            boolean rootOnly) {
        this(ringId, netInputs, netOutputs, catalysts, startupSeedsOf(catalysts), executionRatio, memberFlows, rootOnly);
    }

    /**
     * 由 catalysts 物化启动种子 (每个催化剂 key 及其数量)。
     */
    private static Map<AEKey, PlanAmount> startupSeedsOf(KeyCounter catalysts) {
        Map<AEKey, PlanAmount> result = new LinkedHashMap<>();
        for (Object2LongMap.Entry<AEKey> entry : catalysts) {
            result.put(entry.getKey(), PlanAmount.of(entry.getLongValue()));
        }
        // The read-only view keeps catalyst order and rejects writes through the record.
        return Collections.unmodifiableMap(result);
    }

    /**
     * 环入口 key。
     */
    public AEKey entryKey() {
        return ringId.entryPoint();
    }

    /**
     * 单轮入口产出 (netOutputs 中入口 key 的数量)。
     */
    public long entryOutputPerCycle() {
        return netOutputs.get(ringId.entryPoint());
    }

    /**
     * 由外部借用的保留种子量估算需要多跑几轮来归还种子。公式是保守向上的:
     *
     * <pre>
     * cycles = ceil(min(borrowedRetained, retained[E]) / (netOutputs[E] - netInputs[E]))
     * </pre>
     */
    public PlanAmount seedRepaymentCycles(CraftGraph graph, PlanAmount borrowedRetained) {
        // A missing graph, or a borrow that is missing or not positive, means there is nothing to
        // repay.
        if (graph == null || borrowedRetained == null || borrowedRetained.signum() <= 0) return PlanAmount.ZERO;
        AEKey entry = entryKey();
        PlanAmount retained = graph.retainedSeedAmount(entry);
        PlanAmount netPerCycle = PlanAmount
                .of(netOutputs.get(entry))
                .subtract(PlanAmount.of(netInputs.get(entry)));
        // Without retained entry seed or a positive net entry gain per cycle, no number of cycles
        // repays anything, so the result is zero.
        if (retained.signum() <= 0 || netPerCycle.signum() <= 0 || entryOutputPerCycle() <= 0) {
            return PlanAmount.ZERO;
        }
        // Only the retained part of the borrow counts. For example, borrowed 10, retained 6,
        // netOutputs[E] 5 and netInputs[E] 1 give min 6 and a net of 4 per cycle, so ceil(6/4) = 2
        // cycles.
        PlanAmount borrowedOfSeed = borrowedRetained.min(retained);
        return borrowedOfSeed.ceilDiv(netPerCycle);
    }

    /**
     * 在请求量上加回归还种子所需的轮数产出。
     */
    public PlanAmount plannedWithSeedReturn(long totalRequested, long repaymentCycles) {
        return plannedWithSeedReturn(totalRequested, PlanAmount.of(repaymentCycles));
    }

    /**
     * plannedWithSeedReturn 的 PlanAmount 版本。
     */
    public PlanAmount plannedWithSeedReturn(long totalRequested, PlanAmount repaymentCycles) {
        long perCycle = entryOutputPerCycle();
        // Each of these cases returns the request unchanged, including a negative request.
        if (totalRequested <= 0 || repaymentCycles == null || repaymentCycles.signum() <= 0 || perCycle <= 0) {
            return PlanAmount.of(totalRequested);
        }
        // Each repayment cycle adds one full cycle of entry output: a request of 100 with 2 cycles
        // at 5 per cycle gives 110.
        return PlanAmount.of(totalRequested).add(repaymentCycles.multiply(PlanAmount.of(perCycle)));
    }

    /**
     * 按给定成员执行次数累加各 key 的净流, 去掉净流为 0 的 key。
     */
    public Map<AEKey, BigInteger> netFlowOf(
            Map<IPatternDetails, PlanAmount> firings) {
        Map<AEKey, BigInteger> net = new LinkedHashMap<>();
        for (var e : memberFlows.entrySet()) {
            // A member missing from firings counts as zero executions.
            e.getValue().addScaledNet(net, firings.getOrDefault(e.getKey(), PlanAmount.ZERO).exactValue());
        }
        // After this step every entry left is a real surplus or deficit.
        net.values().removeIf(v -> v.signum() == 0);
        return net;
    }

    /**
     * 若取整后的执行次数在环内留下缺口, 则改为按整轮执行比例放大; 否则原样返回。
     */
    public Map<IPatternDetails, PlanAmount> internallyBalancedFirings(
            Map<IPatternDetails, PlanAmount> rounded, PlanAmount planned) {
        boolean internalShortfall = netFlowOf(rounded)
                .entrySet()
                .stream()
                // 净流为负且不是外部净输入的 key 才算环内缺口
                .anyMatch(e -> e.getValue().signum() < 0 && netInputs.get(e.getKey()) <= 0);
        if (!internalShortfall) return rounded;

        // 放大到覆盖 planned 的整轮数
        PlanAmount cycles = planned.ceilDiv(PlanAmount.of(entryOutputPerCycle()));
        LinkedHashMap<IPatternDetails, PlanAmount> balanced = new LinkedHashMap<>();
        // A ratio of 2 gives 6 firings here. The result holds only executionRatio members, so
        // entries of rounded outside it are dropped.
        executionRatio.forEach((p, ratio) -> balanced.put(p, cycles.multiply(PlanAmount.of(ratio.longValue()))));
        return balanced;
    }
}

/*
 * Finds the ring-produced items that must already exist before every ring member can run its full
 * executionRatio count. minimumSeeds simulates the ring on one shared available-stock map. It
 * repeatedly fires the first member that can run, using fireableTimes and fire. When no member can
 * run, it tops up the inputs of the member with the most shortages and records that top-up as
 * seed. inputsOf and selectRingInput count only inputs whose key some member outputs, so external
 * materials never become seeds.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * 计算自成环启动所需的初始种子。
 */
public final class RingStartupPlan {
    private RingStartupPlan() {}

    /**
     * 按 executionRatio 模拟各成员执行; 无成员可推进时, 为缺口最多的成员补齐环内输入并记作种子。
     * 无法推进或没有有效成员时返回 null。
     */
    @Nullable
    public static Map<AEKey, PlanAmount> minimumSeeds(
            Map<IPatternDetails, Long> executionRatio) {
        if (executionRatio == null || executionRatio.isEmpty()) return null;
        Map<AEKey, BigInteger> available = new LinkedHashMap<>();
        Map<AEKey, BigInteger> seeds = new LinkedHashMap<>();
        // Firings still owed are tracked per pattern object. ordered fixes the scan order to the
        // iteration order of executionRatio.
        Map<IPatternDetails, Long> remaining = new IdentityHashMap<>();
        ArrayList<IPatternDetails> ordered = new ArrayList<>();
        for (var e : executionRatio.entrySet()) {
            IPatternDetails p = e.getKey();
            Long r = e.getValue();
            // Entries with a null pattern or ratio, or a ratio of zero or less, are left out of
            // the simulation.
            if (p == null || r == null || r <= 0) continue;
            ordered.add(p);
            remaining.put(p, r);
        }
        if (ordered.isEmpty()) return null;

        // Every pass either fires at least once or tops up a member so that it can fire on the
        // next pass, so remaining always shrinks to empty.
        while (!remaining.isEmpty()) {
            boolean progressed = false;
            for (var p : ordered) {
                long left = remaining.getOrDefault(p, 0L);
                if (left <= 0) continue;
                Map<AEKey, BigInteger> required = inputsOf(p, executionRatio);
                // The count is capped at the owed amount, so a member never runs past its ratio.
                long fire = fireableTimes(available, required, left);
                if (fire <= 0) continue;
                fire(p, required, fire, available);
                if (fire == left) {
                    remaining.remove(p);
                } else {
                    remaining.put(p, left - fire);
                }
                progressed = true;
                // After any firing the scan restarts at the first member, so earlier members get
                // first use of newly produced outputs.
                break;
            }
            if (progressed) continue;

            // No member could fire. The member short on the most keys is chosen, and the strict
            // comparison keeps the earliest one on ties.
            IPatternDetails best = null;
            Map<AEKey, BigInteger> bestRequired = null;
            int bestShortfalls = 0;
            for (var p : ordered) {
                if (remaining.getOrDefault(p, 0L) <= 0) continue;
                Map<AEKey, BigInteger> required = inputsOf(p, executionRatio);
                int shortfalls = shortfallCount(available, required);
                if (shortfalls > bestShortfalls) {
                    best = p;
                    bestRequired = required;
                    bestShortfalls = shortfalls;
                }
            }
            // With no member short on anything, or a chosen member that needs nothing, the
            // simulation cannot advance and null is returned.
            if (best == null || bestRequired == null || bestRequired.isEmpty()) return null;
            for (var e : bestRequired.entrySet()) {
                BigInteger have = available.getOrDefault(e.getKey(), BigInteger.ZERO);
                // Each short key is raised to exactly one firing's need, and the gap is added to
                // the seed: needing 4 with 1 on hand records 3 and sets available to 4.
                if (have.compareTo(e.getValue()) < 0) {
                    BigInteger need = e.getValue().subtract(have);
                    seeds.merge(e.getKey(), need, BigInteger::add);
                    available.put(e.getKey(), e.getValue());
                }
            }
        }
        // Only positive seed totals are kept, wrapped read-only.
        Map<AEKey, PlanAmount> result = new LinkedHashMap<>();
        for (var e : seeds.entrySet()) {
            if (e.getValue().signum() > 0) result.put(e.getKey(), PlanAmount.of(e.getValue()));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Counts how many required keys fall below their need, not how large the gaps are.
     */
    private static int shortfallCount(Map<AEKey, BigInteger> available, Map<AEKey, BigInteger> required) {
        int result = 0;
        for (var e : required.entrySet()) {
            if (available.getOrDefault(e.getKey(), BigInteger.ZERO).compareTo(e.getValue()) < 0) result++;
        }
        return result;
    }

    /**
     * Returns how many whole firings the stock allows, capped at limit: 10 available, 3 required
     * and limit 5 give floor(10/3) = 3. A non-positive requirement is ignored, and a key that
     * cannot cover one firing yields 0. A quotient wider than 63 bits leaves the cap unchanged.
     */
    static long fireableTimes(Map<AEKey, BigInteger> available, Map<AEKey, BigInteger> required, long limit) {
        long result = limit;
        for (var e : required.entrySet()) {
            if (e.getValue().signum() <= 0) continue;
            BigInteger possible = available.getOrDefault(e.getKey(), BigInteger.ZERO).divide(e.getValue());
            if (possible.signum() <= 0) return 0;
            if (possible.bitLength() <= 63) result = Math.min(result, possible.longValue());
        }
        return result;
    }

    /**
     * Updates available in place. It subtracts the requirement times the count, then adds every
     * output, ring-produced or not, times the same count.
     */
    private static void fire(
            IPatternDetails pattern, Map<AEKey, BigInteger> required, long times,
            Map<AEKey, BigInteger> available) {
        BigInteger scale = BigInteger.valueOf(times);
        required.forEach((k, c) -> available.merge(k, c.multiply(scale).negate(), BigInteger::add));
        outputsOf(pattern).forEach((k, c) -> available.merge(k, c.multiply(scale), BigInteger::add));
    }

    /**
     * Null and non-positive stacks are skipped, and a key listed twice is summed.
     */
    private static Map<AEKey, BigInteger> outputsOf(IPatternDetails pattern) {
        Map<AEKey, BigInteger> result = new LinkedHashMap<>();
        for (GenericStack output : pattern.getOutputs()) {
            if (output == null || output.what() == null || output.amount() <= 0) continue;
            result.merge(output.what(), BigInteger.valueOf(output.amount()), BigInteger::add);
        }
        return result;
    }

    /**
     * Builds the demand of one firing: the chosen stack amount times the slot multiplier, summed
     * per key. A slot whose chosen item leaves a remaining key is skipped.
     */
    private static Map<AEKey, BigInteger> inputsOf(
            IPatternDetails pattern, Map<IPatternDetails, Long> executionRatio) {
        Map<AEKey, BigInteger> required = new LinkedHashMap<>();
        for (var input : pattern.getInputs()) {
            if (input == null || input.getPossibleInputs() == null) continue;
            // 同一输入槽的 possibleInputs 是替代项, 优先选环内有产出的那一项。
            GenericStack selected = selectRingInput(input, executionRatio);
            if (selected == null || selected.what() == null || selected.amount() <= 0) continue;
            if (input.getRemainingKey(selected.what()) != null) continue;
            if (!isRingOutput(selected.what(), executionRatio)) continue;
            // 只为环成员产出的 key 计入启动需求。
            BigInteger amount = BigInteger.valueOf(selected.amount()).multiply(BigInteger.valueOf(input.getMultiplier()));
            if (amount.signum() > 0) required.merge(selected.what(), amount, BigInteger::add);
        }
        return required;
    }

    /**
     * Every key of executionRatio is scanned, including members the simulation skipped for a
     * non-positive ratio.
     */
    private static boolean isRingOutput(
            AEKey key, Map<IPatternDetails, Long> executionRatio) {
        for (var member : executionRatio.keySet()) {
            for (GenericStack output : member.getOutputs()) {
                if (output != null && output.what() != null && output.amount() > 0
                        && output.what().equals(key)) return true;
            }
        }
        return false;
    }

    @Nullable
    private static GenericStack selectRingInput(
            IPatternDetails.IInput input,
            Map<IPatternDetails, Long> executionRatio) {
        GenericStack[] possibleInputs = input.getPossibleInputs();
        if (possibleInputs == null || possibleInputs.length == 0) return null;
        for (GenericStack candidate : possibleInputs) {
            if (candidate == null || candidate.what() == null || candidate.amount() <= 0) continue;
            if (isRingOutput(candidate.what(), executionRatio)) return candidate;
        }
        // When no alternative is ring-produced, the first one is returned, and the isRingOutput
        // check in inputsOf then drops it.
        return possibleInputs[0];
    }
}

/*
 * Reduces a group of crafting patterns that feed one another to one net boundary. calculate first
 * records each pattern's exact per-execution inputs and outputs as a PatternFlow. It then searches
 * for positive integer execution counts under which no key that members both produce and consume
 * ends in deficit. Those counts scale each flow, and for each key the surplus becomes a net
 * output, the shortfall a net input and the shared amount a catalyst. netFlowOf reuses the stored
 * flows to total any other firing counts exactly with BigInteger.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideMath;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/// Compresses a recursive loop's exact internal cycles to a finite net boundary.
public record CompressedRing(
        /// External materials the loop must consume for each net output.
        KeyCounter netInputs,
        /// External materials the loop produces after internal consumption.
        KeyCounter netOutputs,
        /// Materials both consumed and produced inside the loop, up to the amount that is recycled.
        KeyCounter catalysts,
        /// Execution ratio for each compiled pattern that keeps the recycled materials balanced.
        Map<IPatternDetails, Long> executionRatio,
        /// Keys of the net outputs.
        Set<AEKey> entryPoints,
        /// False when the ring is too large, no finite execution ratio exists, or it has no net boundary.
        boolean calculable,
        /// Compiled exact per-execution flows for every member, keyed by pattern.
        Map<IPatternDetails, PatternFlow> memberFlows) {
    private static final int MIN_RATIO_PASSES = 64;
    private static final int MAX_RATIO_PASSES = 4096;

    /// Calculates the finite exact boundary and a positive execution ratio for a recursive ring.
    public static @Nullable CompressedRing calculate(@Nullable Collection<? extends IPatternDetails> patterns) {
        // Null or empty input returns null, while an oversized ring returns a not-calculable ring
        // with empty contents.
        if (patterns == null || patterns.isEmpty()) {
            return null;
        }
        if (patterns.size() > ChexsonsaeutilsCompatibilityConfig.recursiveRingMaxMembers()) {
            return notCalculable();
        }

        WideKeyCounter unscaledOutputs = new WideKeyCounter();
        Map<AEKey, Set<IPatternDetails>> inputPatternsByKey = new HashMap<>();
        Map<AEKey, Set<IPatternDetails>> outputPatternsByKey = new HashMap<>();
        Map<IPatternDetails, PatternFlow> flows = new LinkedHashMap<>();

        // Outputs are gathered for every member first, because choosing each input alternative
        // below needs to know everything the ring produces.
        for (IPatternDetails pattern : patterns) {
            if (pattern == null) {
                continue;
            }
            PatternFlow flow = flows.computeIfAbsent(pattern, ignored -> new PatternFlow());
            for (GenericStack output : pattern.getOutputs()) {
                // Only positive amounts of non-null keys count, so zero outputs are left out of
                // both the totals and the flow.
                if (output != null && output.what() != null && output.amount() > 0L) {
                    unscaledOutputs.add(output.what(), output.amount());
                    flow.addOutput(output.what(), output.amount());
                    outputPatternsByKey.computeIfAbsent(output.what(), ignored -> new HashSet<>()).add(pattern);
                }
            }
        }

        for (Map.Entry<IPatternDetails, PatternFlow> entry : flows.entrySet()) {
            IPatternDetails pattern = entry.getKey();
            PatternFlow flow = entry.getValue();
            for (IPatternDetails.IInput input : pattern.getInputs()) {
                // Each input slot contributes one alternative, preferring one that some member
                // outputs so the ring closes on its own products.
                GenericStack baseStack = selectRingInput(input, unscaledOutputs);
                if (baseStack == null || baseStack.what() == null || baseStack.amount() <= 0L) {
                    continue;
                }
                // WideMath.wideMul combines the stack amount with the slot multiplier into the
                // per-execution amount recorded for this key.
                long amount = WideMath.wideMul(baseStack.amount(), input.getMultiplier());
                flow.addInput(baseStack.what(), amount);
                inputPatternsByKey.computeIfAbsent(baseStack.what(), ignored -> new HashSet<>()).add(pattern);
            }
        }

        // A null or empty result means no balance was found within the pass and 63-bit limits.
        Map<IPatternDetails, Long> executionRatio = calculateExecutionRatio(flows);
        if (executionRatio == null || executionRatio.isEmpty()) {
            return notCalculable();
        }

        WideKeyCounter totalInputs = new WideKeyCounter();
        WideKeyCounter totalOutputs = new WideKeyCounter();
        for (Map.Entry<IPatternDetails, PatternFlow> entry : flows.entrySet()) {
            // Every flow has a ratio, because calculateExecutionRatio seeds one for each pattern
            // in flows, so this unboxing never sees null.
            long ratio = executionRatio.get(entry.getKey());
            entry.getValue().addScaledTo(totalInputs, totalOutputs, ratio);
        }

        KeyCounter netInputs = new KeyCounter();
        KeyCounter netOutputs = new KeyCounter();
        KeyCounter catalysts = new KeyCounter();
        java.util.LinkedHashSet<AEKey> allKeys = new java.util.LinkedHashSet<>();
        totalInputs.keys().forEach(allKeys::add);
        totalOutputs.keys().forEach(allKeys::add);
        // Example: A turns 1 X into 2 Y, and B turns 1 Y into 1 X plus 1 Z. Both ratios stay 1, so
        // inputs total X 1 and Y 1, and outputs total Y 2, X 1 and Z 1. X is then only a catalyst
        // of 1, Y is a net output of 1 and a catalyst of 1, and Z is a net output of 1.
        for (AEKey key : allKeys) {
            PlanAmount in = totalInputs.getAmount(key);
            PlanAmount out = totalOutputs.getAmount(key);
            if (in.signum() > 0 && out.signum() > 0) {
                int comparison = out.compareTo(in);
                // The overlap is the smaller of the two totals, which is the amount the ring
                // recycles.
                PlanAmount overlap = in.compareTo(out) <= 0 ? in : out;
                // When the totals are equal, the key is neither a net input nor a net output, only
                // a catalyst.
                if (comparison > 0) {
                    netOutputs.add(key, Ae2Amounts.toLong(out.subtract(in)));
                } else if (comparison < 0) {
                    netInputs.add(key, Ae2Amounts.toLong(in.subtract(out)));
                }
                // Keys both consumed and produced by ring members count as catalysts up to the overlap.
                if (participatesInRingFlow(key, inputPatternsByKey, outputPatternsByKey)) {
                    catalysts.add(key, Ae2Amounts.toLong(overlap));
                }
                // Keys seen on both sides skip the one-sided handling below.
                continue;
            }
            if (in.signum() > 0) {
                netInputs.add(key, Ae2Amounts.toLong(in));
            } else if (out.signum() > 0) {
                netOutputs.add(key, Ae2Amounts.toLong(out));
            }
        }
        // Flows that cancel exactly leave no boundary, so the ring is marked not calculable even
        // though its ratio and flows are still returned.
        boolean calculable = !netOutputs.isEmpty() || !netInputs.isEmpty();
        // The entry-point set and the member flow map are frozen copies, but the PatternFlow
        // objects inside are the ones built here.
        return new CompressedRing(
                netInputs,
                netOutputs,
                catalysts,
                executionRatio,
                Collections.unmodifiableSet(new LinkedHashSet<>(netOutputs.keySet())),
                calculable,
                Collections.unmodifiableMap(new LinkedHashMap<>(flows)));
    }
    /// The exact net material flow for the given per-pattern firing counts.
    public Map<AEKey, BigInteger> netFlowOf(Map<IPatternDetails, Long> firings) {
        // Returns a new mutable map, which is empty for null or empty firings.
        Map<AEKey, BigInteger> net = new LinkedHashMap<>();
        if (firings == null || firings.isEmpty()) {
            return net;
        }
        for (Map.Entry<IPatternDetails, PatternFlow> entry : this.memberFlows.entrySet()) {
            // Members missing from firings count as zero, non-positive counts add nothing, and
            // firings for patterns outside the ring are ignored. For example, firing only A from
            // the example above twice gives Y +4 and X -2.
            entry.getValue().addScaledNet(net, firings.getOrDefault(entry.getKey(), 0L));
        }
        // Keys that cancel to zero are dropped, so only real surplus (positive) or shortfall
        // (negative) remains.
        net.values().removeIf(v -> v.signum() == 0);
        return net;
    }

    /**
     * Starts every ratio at 1 and, pass after pass, raises the best producer of each recycled key
     * that is in deficit, until a whole pass changes nothing. Returns null if a deficit key has no
     * member with a positive net gain, if a ratio would need more than 63 bits, or if the pass
     * limit runs out.
     */
    private static @Nullable Map<IPatternDetails, Long> calculateExecutionRatio(Map<IPatternDetails, PatternFlow> flows) {
        if (flows.isEmpty()) {
            return null;
        }
        Set<AEKey> produced = new LinkedHashSet<>();
        Set<AEKey> consumed = new LinkedHashSet<>();
        for (PatternFlow flow : flows.values()) {
            produced.addAll(flow.outputs.keySet());
            consumed.addAll(flow.inputs.keySet());
        }
        // Only keys both produced and consumed inside the ring are balanced, and every other key
        // is pure boundary flow.
        produced.retainAll(consumed);

        Map<IPatternDetails, BigInteger> ratios = new LinkedHashMap<>();
        flows.keySet().forEach(pattern -> ratios.put(pattern, BigInteger.ONE));
        // The limit is members times balanced keys times 16, clamped to 64 through 4096. For
        // example, 3 members with 2 keys allow 96 passes, and 50 members with 10 keys hit the 4096
        // cap.
        int passLimit = Math.min(
                MAX_RATIO_PASSES,
                Math.max(MIN_RATIO_PASSES, flows.size() * Math.max(1, produced.size()) * 16));
        // Ratios only ever increase, so fixing one key can open a deficit in a key already
        // checked, which is why passes repeat.
        for (int pass = 0; pass < passLimit; pass++) {
            boolean changed = false;
            for (AEKey key : produced) {
                BigInteger balance = BigInteger.ZERO;
                for (Map.Entry<IPatternDetails, PatternFlow> entry : flows.entrySet()) {
                    // The balance is the sum over all members of the per-execution net amount
                    // times the current ratio.
                    balance = balance.add(entry.getValue().net(key).multiply(ratios.get(entry.getKey())));
                }
                // A surplus or an exact balance is accepted, and only shortfalls are corrected.
                if (balance.signum() >= 0) {
                    continue;
                }
                IPatternDetails selected = null;
                BigInteger selectedContribution = BigInteger.ZERO;
                for (Map.Entry<IPatternDetails, PatternFlow> entry : flows.entrySet()) {
                    BigInteger contribution = entry.getValue().net(key);
                    // Picks the member with the largest positive per-execution net gain of the
                    // key, and ties keep the earlier member.
                    if (contribution.compareTo(selectedContribution) > 0) {
                        selected = entry.getKey();
                        selectedContribution = contribution;
                    }
                }
                // No member gains the key net of its own use, so no ratio can cover the deficit.
                if (selected == null) {
                    return null;
                }
                BigInteger deficit = balance.negate();
                // Ceiling division gives the fewest extra executions that cover the deficit. For
                // example, a deficit of 5 with a gain of 2 gives (5 + 2 - 1) / 2 = 3.
                BigInteger increment = deficit
                        .add(selectedContribution)
                        .subtract(BigInteger.ONE)
                        .divide(selectedContribution);
                BigInteger updated = ratios.get(selected).add(increment);
                // A ratio needing 64 bits cannot fit the long result. In a lossy loop, where A
                // turns 1 X into 1 Y and B turns 3 Y into 1 X and 1 Z, every pass triples both
                // ratios, so this check ends the search with null.
                if (updated.bitLength() > 63) {
                    return null;
                }
                ratios.put(selected, updated);
                changed = true;
            }
            // A pass with no change means every recycled key is balanced, and longValueExact
            // cannot throw because each stored ratio passed the 63-bit check.
            if (!changed) {
                Map<IPatternDetails, Long> result = new LinkedHashMap<>();
                ratios.forEach((pattern, ratio) -> result.put(pattern, ratio.longValueExact()));
                return Collections.unmodifiableMap(result);
            }
        }
        // The pass limit ran out before the ratios stopped changing.
        return null;
    }

    /**
     * Returns an empty boundary, ratio and flow map with calculable set to false.
     */
    private static CompressedRing notCalculable() {
        return new CompressedRing(new KeyCounter(), new KeyCounter(), new KeyCounter(), Map.of(), Set.of(), false, Map.of());
    }

    /**
     * True when at least one member consumes the key and at least one member produces it.
     */
    private static boolean participatesInRingFlow(
            AEKey key,
            Map<AEKey, Set<IPatternDetails>> inputPatternsByKey,
            Map<AEKey, Set<IPatternDetails>> outputPatternsByKey) {
        Set<IPatternDetails> inputPatterns = inputPatternsByKey.get(key);
        Set<IPatternDetails> outputPatterns = outputPatternsByKey.get(key);
        return inputPatterns != null && !inputPatterns.isEmpty()
                && outputPatterns != null && !outputPatterns.isEmpty();
    }

    /**
     * Returns the first non-null, positive-amount alternative that some ring member outputs.
     * Otherwise it returns the first listed alternative, which may be null or empty, and the
     * caller then skips it.
     */
    private static @Nullable GenericStack selectRingInput(IPatternDetails.IInput input, WideKeyCounter totalOutputs) {
        @Nullable GenericStack[] possibleInputs = input.getPossibleInputs();
        if (possibleInputs == null || possibleInputs.length == 0) {
            return null;
        }
        GenericStack primary = possibleInputs[0];
        // With no ring outputs there is nothing to prefer, so the first alternative is used.
        if (totalOutputs == null || totalOutputs.isEmpty()) {
            return primary;
        }
        for (GenericStack possibleInput : possibleInputs) {
            if (possibleInput != null
                    && possibleInput.what() != null
                    && possibleInput.amount() > 0L
                    && totalOutputs.getLong(possibleInput.what()) > 0L) {
                return possibleInput;
            }
        }
        return primary;
    }

    /// Exact per-execution flow for one ring member.
    public static final class PatternFlow {
        /**
         * Per-execution amounts keyed by material are summed when a key repeats, and BigInteger
         * keeps scaled sums exact.
         */
        private final Map<AEKey, BigInteger> inputs = new LinkedHashMap<>();
        private final Map<AEKey, BigInteger> outputs = new LinkedHashMap<>();

        private void addInput(AEKey key, long amount) {
            this.inputs.merge(key, BigInteger.valueOf(amount), BigInteger::add);
        }

        private void addOutput(AEKey key, long amount) {
            this.outputs.merge(key, BigInteger.valueOf(amount), BigInteger::add);
        }

        /**
         * Non-positive counts add nothing.
         */
        public void addScaledNet(Map<AEKey, BigInteger> net, long times) {
            if (times <= 0L) return;
            addScaledNet(net, BigInteger.valueOf(times));
        }

        public void addScaledNet(Map<AEKey, BigInteger> net, BigInteger multiplier) {
            if (multiplier == null || multiplier.signum() <= 0) return;
            // Outputs add and inputs subtract, so a key that is both made and used lands at its
            // net amount.
            this.outputs.forEach((key, amount) -> net.merge(key, amount.multiply(multiplier), BigInteger::add));
            this.inputs.forEach((key, amount) -> net.merge(key, amount.multiply(multiplier).negate(), BigInteger::add));
        }

        /**
         * Positive when one execution yields more of the key than it uses.
         */
        private BigInteger net(AEKey key) {
            return this.outputs.getOrDefault(key, BigInteger.ZERO).subtract(this.inputs.getOrDefault(key, BigInteger.ZERO));
        }

        /**
         * Unlike addScaledNet, this keeps inputs and outputs apart so that calculate can measure
         * the overlap that becomes catalysts.
         */
        private void addScaledTo(WideKeyCounter totalInputs, WideKeyCounter totalOutputs, long ratio) {
            BigInteger multiplier = BigInteger.valueOf(ratio);
            this.inputs.forEach((key, amount) -> totalInputs.add(key, amount.multiply(multiplier)));
            this.outputs.forEach((key, amount) -> totalOutputs.add(key, amount.multiply(multiplier)));
        }
    }
}

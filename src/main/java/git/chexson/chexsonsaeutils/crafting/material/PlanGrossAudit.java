/*
 * Audits a crafting plan's material gross by building, per key, a two-cell ledger of need and
 * supply and reporting keys whose need is larger. The public measure overloads turn a plan, a
 * narrow pattern-count map or a wide craft counter into a task list. measureTasks first adds every
 * task's outputs and the used items to supply, then copies positive supply into a pool that input
 * slots drain in pattern-definition order, billing funded and unfunded units to need. The
 * resulting Balances feed holes, describe and diff, which rank and format shortfalls as one-line
 * diagnostics.
 */
package git.chexson.chexsonsaeutils.crafting.material;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideAmountKind;
import git.chexson.chexsonsaeutils.bigint.WideCraftCounter;
import git.chexson.chexsonsaeutils.bigint.WideCraftSnapshot;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursivePlanContract;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Gross-balance audit of a crafting plan. For each key it compares the demand of the plan's pattern
 * inputs against the supply from pattern outputs plus used items; a key is unbalanced when
 * {@code need > supply}.
 */
public final class PlanGrossAudit {
    /** Shown when a narrow reading is saturated at {@code Long.MAX_VALUE}. */
    private static final String SENTINEL_MARK = "-1";

    /**
     * byKey holds per key a two-element array, [0] need and [1] supply; consumers maps a key to
     * consumer labels with the amount each billed; spare maps a reported key to the pool leftovers
     * of its slot's candidates; firings is the sum of all task counts; wideRuler only picks the
     * "wide" or "narrow" label.
     */
    public record Balances(Map<AEKey, BigInteger[]> byKey,
            Map<AEKey, Map<String, BigInteger>> consumers,
            Map<AEKey, Map<AEKey, BigInteger>> spare,
            BigInteger firings, boolean wideRuler) {
    }

    private PlanGrossAudit() {
    }

    /**
     * Gross of a plan, read from its {@code patternTimes()} and used items, preferring wide values when present.
     */
    public static Balances measure(ICraftingPlan plan) {
        // Pattern counts come from patternTimes, overridden per pattern by the plan's wide crafts;
        // the resolved wide used ledger overrides narrow used amounts, and the view label follows
        // readsWideLedgers.
        return measureTasks(tasksOf(plan.patternTimes(), WideAmountPlanCarrier.resolveWideCrafts(plan)),
                plan.usedItems(), WideAmountPlanCarrier.resolveWideLedgers(plan), readsWideLedgers(plan));
    }

    /** Gross from a raw pattern craft map and the raw used ledger. */
    public static Balances measure(@Nullable Map<IPatternDetails, Long> patternTimes, @Nullable KeyCounter usedItems) {
        // An empty wide snapshot makes every task use its narrow count, and with no wide ledger
        // the result is labelled narrow.
        return measureTasks(tasksOf(patternTimes, WideCraftSnapshot.empty()), usedItems, null, false);
    }

    /** Gross from a wide craft counter. */
    public static Balances measure(@Nullable WideCraftCounter crafts, @Nullable KeyCounter usedItems) {
        // Only non-null patterns with a positive count become tasks; the result is labelled wide,
        // though used items are still read narrow because no wide ledger is passed.
        ArrayList<Map.Entry<IPatternDetails, PlanAmount>> tasks = new ArrayList<>();
        if (crafts != null) {
            for (IPatternDetails source : crafts.keys()) {
                if (source == null) continue;
                PlanAmount times = crafts.getAmount(source);
                if (times.signum() <= 0) continue;
                tasks.add(Map.entry(source, times));
            }
        }
        return measureTasks(tasks, usedItems, null, true);
    }

    private static List<Map.Entry<IPatternDetails, PlanAmount>> tasksOf(
            @Nullable Map<IPatternDetails, Long> patternTimes, WideCraftSnapshot wideCrafts) {
        ArrayList<Map.Entry<IPatternDetails, PlanAmount>> tasks = new ArrayList<>();
        // A null map yields no tasks, so only used items can add keys and firings stays zero.
        if (patternTimes == null) return tasks;
        for (Map.Entry<IPatternDetails, Long> entry : patternTimes.entrySet()) {
            Long value = entry.getValue();
            // Null counts become zero and negatives clamp to zero, so both are skipped below; for
            // example -3 becomes 0 and the pattern is dropped.
            long times = value == null ? 0L : Math.max(0L, value);
            if (entry.getKey() == null || times <= 0L) continue;
            // A wide value is looked up only for patterns with a positive narrow count, so a
            // pattern recorded as 0 never enters even if the snapshot holds a value for it.
            BigInteger exact = wideCrafts.get(entry.getKey());
            // Prefer the exact wide value when the snapshot has one.
            tasks.add(Map.entry(entry.getKey(),
                    exact != null ? PlanAmount.of(exact) : PlanAmount.of(times)));
        }
        // A mutable ArrayList is returned because measureTasks sorts the list in place; an
        // immutable list would throw there.
        return tasks;
    }

    /**
     * Decides only the wideRuler label; which values are read is settled separately by the
     * resolved snapshots.
     */
    private static boolean readsWideLedgers(@Nullable ICraftingPlan plan) {
        if (plan instanceof WideAmountPlanCarrier) return true;
        if (plan instanceof RecursivePlanContract contract) {
            ICraftingPlan delegate = contract.chexsonsaeutils$getDelegate();
            // Only a delegate other than the plan itself that carries wide amounts counts.
            return delegate != null && delegate != plan && delegate instanceof WideAmountPlanCarrier;
        }
        return false;
    }

    /**
     * Builds the per-key ledger: supply from outputs and used items, then demand drained from the shared supply pool.
     */
    private static Balances measureTasks(List<Map.Entry<IPatternDetails, PlanAmount>> tasks,
            @Nullable KeyCounter usedItems,
            @Nullable WideLedgerSnapshot wideLedgers,
            boolean wideRuler) {
        // Each array is created zeroed on first touch by slot(), so neither cell is ever null.
        HashMap<AEKey, BigInteger[]> byKey = new HashMap<>(); // [0] need(+) [1] supply(+)
        HashMap<AEKey, Map<String, BigInteger>> consumers = new HashMap<>();
        HashMap<AEKey, Map<AEKey, BigInteger>> spare = new HashMap<>();
        BigInteger firings = BigInteger.ZERO;

        for (Map.Entry<IPatternDetails, PlanAmount> task : tasks) {
            // Firings sum the exact counts, so tasks of 3 and 5 give 8, independent of the drain
            // order set below.
            firings = firings.add(task.getValue().exactValue());
            accumulateSupply(byKey, task.getKey(), task.getValue());
        }
        // Used items count as supply; a wide value replaces the narrow reading.
        if (usedItems != null) {
            for (Object2LongMap.Entry<AEKey> entry : usedItems) {
                AEKey key = entry.getKey();
                if (key == null) continue;
                // A wide used value replaces the narrow one for its key; otherwise negative narrow
                // readings clamp to zero.
                BigInteger wideTruth = wideLedgers == null
                        ? null : wideLedgers.get(WideAmountKind.USED, key);
                BigInteger amount = wideTruth != null
                        ? wideTruth
                        : BigInteger.valueOf(Math.max(0L, entry.getLongValue()));
                // Zero amounts are not added, so a key seen only with zero usage gets no ledger
                // entry from this loop.
                if (amount.signum() > 0L) {
                    slot(byKey, key, 1).add(amount);
                }
            }
        }
        // Each input's units come off the shared per-key pool, which lives only for this pass.
        Map<AEKey, BigInteger> pool = supplyPool(byKey);
        // Drain in a stable order, by pattern definition.
        tasks.sort(Comparator.comparing(entry -> String.valueOf(entry.getKey().getDefinition())));
        // Patterns earlier in this order get first claim on the shared pool, so changing the sort
        // key can change which slots go unfunded, which keys carry the need and which spare notes
        // appear.
        for (Map.Entry<IPatternDetails, PlanAmount> task : tasks) {
            accumulateDemand(byKey, consumers, spare, pool, task.getKey(), task.getValue());
        }
        return new Balances(byKey, consumers, spare, firings, wideRuler);
    }

    // Pool = positive per-key supply available to drain.
    private static Map<AEKey, BigInteger> supplyPool(Map<AEKey, BigInteger[]> byKey) {
        // Keys with zero supply are left out, so slots drawing on them find nothing. The pool is
        // its own map and BigInteger values are immutable, so whatever the drain writes to it
        // leaves byKey's supply cells untouched.
        HashMap<AEKey, BigInteger> pool = new HashMap<>();
        for (Map.Entry<AEKey, BigInteger[]> entry : byKey.entrySet()) {
            if (entry.getValue()[1].signum() > 0L) pool.put(entry.getKey(), entry.getValue()[1]);
        }
        return pool;
    }

    /**
     * Compact one-line gross of a plan.
     */
    public static String gross(ICraftingPlan plan) {
        // Used, emitted and missing readings come from the plan, with the plan's wide ledgers
        // overriding them per key.
        Balances balances = measure(plan);
        return describe(balances, plan.usedItems(), plan.emittedItems(), plan.missingItems(),
                WideAmountPlanCarrier.resolveWideLedgers(plan));
    }

    /**
     * The keys of the unbalanced entries, ranked by hole size.
     */
    public static List<AEKey> holeKeys(Balances balances) {
        // Keeps the ranking order of holes, largest hole first.
        List<Map.Entry<AEKey, BigInteger>> ranked = holes(balances);
        ArrayList<AEKey> keys = new ArrayList<>(ranked.size());
        for (Map.Entry<AEKey, BigInteger> entry : ranked) keys.add(entry.getKey());
        return keys;
    }

    /**
     * Unbalanced keys ranked by hole size.
     */
    public static List<Map.Entry<AEKey, BigInteger>> holes(Balances balances) {
        return unbalanced(balances);
    }

    /**
     * Narrow-only compact diagnostic.
     */
    public static String describe(Balances balances,
            @Nullable KeyCounter usedItems,
            @Nullable KeyCounter emittedItems,
            @Nullable KeyCounter missingItems) {
        // Passing no wide ledger makes every emit, used and missing cell read its KeyCounter.
        return describe(balances, usedItems, emittedItems, missingItems, null);
    }

    /**
     * Same diagnostic, optionally wide for emit/used/missing truth.
     */
    public static String describe(Balances balances,
            @Nullable KeyCounter usedItems,
            @Nullable KeyCounter emittedItems,
            @Nullable KeyCounter missingItems,
            @Nullable WideLedgerSnapshot wideLedgers) {
        List<Map.Entry<AEKey, BigInteger>> ranked = unbalanced(balances);
        String view = balances.wideRuler() ? "wide" : "narrow";
        // A balanced ledger prints only key count, firings and view, for example gross=[ok keys=4
        // firings=12 view=narrow].
        if (ranked.isEmpty()) {
            return "gross=[ok keys=" + balances.byKey().size() + " firings=" + balances.firings()
                    + " view=" + view + "]";
        }
        StringBuilder described = new StringBuilder("gross=[firings=").append(balances.firings())
                .append(" view=").append(view)
                .append(" unbalanced=").append(ranked.size()).append('/').append(balances.byKey().size());
        // Only the eight largest holes are listed, while the unbalanced count still covers them
        // all, for example unbalanced=11/40.
        for (Map.Entry<AEKey, BigInteger> entry : ranked.subList(0, Math.min(8, ranked.size()))) {
            AEKey key = entry.getKey();
            // Never null here, since ranked keys all come from byKey.
            BigInteger[] totals = balances.byKey().get(key);
            described.append(' ').append(key).append(" hole=").append(entry.getValue())
                    .append(" need=").append(totals[0]).append(" supply=").append(totals[1])
                    .append(" emit=").append(amountCell(wideLedgers, WideAmountKind.EMIT, key, emittedItems))
                    .append(" used=").append(amountCell(wideLedgers, WideAmountKind.USED, key, usedItems))
                    .append(" miss=").append(amountCell(wideLedgers, WideAmountKind.MISSING, key, missingItems))
                    .append(" want=").append(describeConsumers(balances.consumers(), key))
                    .append(" spare=").append(describeSpare(balances.spare(), key));
        }
        return described.append(']').toString();
    }

    /**
     * Diagnostic delta between two gross measurements.
     */
    public static String diff(Balances before, Balances after) {
        // Keys keep before's order, then keys found only in after; a key absent on one side reads
        // as zero need and zero supply.
        ArrayList<AEKey> keys = new ArrayList<>();
        for (AEKey key : before.byKey().keySet()) keys.add(key);
        for (AEKey key : after.byKey().keySet()) {
            if (!before.byKey().containsKey(key)) keys.add(key);
        }
        StringBuilder described = new StringBuilder();
        for (AEKey key : keys) {
            BigInteger[] left = before.byKey().getOrDefault(key,
                    new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO});
            BigInteger[] right = after.byKey().getOrDefault(key,
                    new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO});
            // Keys with identical need and supply on both sides are left out of the text.
            if (left[0].equals(right[0]) && left[1].equals(right[1])) continue;
            if (described.length() > 0) described.append(", ");
            // Each pair prints before and after joined by a hyphen, not a difference: need 5 then
            // 7 gives need=5-7.
            described.append(key).append(" need=").append(left[0]).append('-').append(right[0])
                    .append(" supply=").append(left[1]).append('-').append(right[1]);
        }
        // An empty string means no key changed and firings match; changed firings alone still give
        // text such as [firings=3-4 ].
        if (described.length() == 0 && before.firings().equals(after.firings())) return "";
        return "[firings=" + before.firings() + "-" + after.firings() + " " + described + "]";
    }

    private static List<Map.Entry<AEKey, BigInteger>> unbalanced(Balances balances) {
        ArrayList<Map.Entry<AEKey, BigInteger>> ranked = new ArrayList<>();
        for (Map.Entry<AEKey, BigInteger[]> entry : balances.byKey().entrySet()) {
            // Strictly greater only, so need equal to supply counts as balanced; the hole is need
            // minus supply, so need 10 with supply 4 gives 6.
            if (entry.getValue()[0].compareTo(entry.getValue()[1]) > 0) {
                ranked.add(Map.entry(entry.getKey(), entry.getValue()[0].subtract(entry.getValue()[1])));
            }
        }
        // Largest hole first; equal holes keep no defined order since byKey is a HashMap.
        ranked.sort(Map.Entry.<AEKey, BigInteger>comparingByValue().reversed());
        return ranked;
    }

    private static void accumulateSupply(Map<AEKey, BigInteger[]> byKey, IPatternDetails details, PlanAmount times) {
        List<GenericStack> outputs = details.getOutputs();
        // A pattern with no output list adds no supply, though its firings were already counted.
        if (outputs == null) return;
        for (GenericStack output : outputs) {
            // Null stacks, null keys and non-positive amounts add nothing.
            if (output == null || output.what() == null || output.amount() <= 0L) continue;
            // Supply grows by the per-firing amount times the firings, so 4 per firing over 3
            // firings adds 12.
            slot(byKey, output.what(), 1).add(PlanAmount.of(output.amount()).multiply(times).exactValue());
        }
    }

    private static void accumulateDemand(Map<AEKey, BigInteger[]> byKey,
            Map<AEKey, Map<String, BigInteger>> consumers,
            Map<AEKey, Map<AEKey, BigInteger>> spare,
            Map<AEKey, BigInteger> pool,
            IPatternDetails details, PlanAmount times) {
        // A pattern with no input array adds no need.
        IPatternDetails.IInput[] slots = details.getInputs();
        if (slots == null) return;
        BigInteger billableTimes = times.exactValue();
        for (IPatternDetails.IInput slot : slots) {
            // Slots with no first candidate are skipped entirely, so they neither drain the pool
            // nor bill need.
            if (SlotAccount.firstCandidate(slot) == null) continue;
            // The drain result splits the slot into funded amounts per key, a count of firings
            // left unfunded and a reported stack to charge them as.
            SlotAccount.WideDrain drained = SlotAccount.drainSlotWide(pool, slot, billableTimes, null);
            // Each funded key is billed the amount it supplied, so funded units also count as
            // need.
            for (Map.Entry<AEKey, BigInteger> funded : drained.funded().entrySet()) {
                bill(byKey, consumers, details, slot, funded.getKey(), funded.getValue(), times);
            }
            // Firings the pool could not fund are billed to the reported key.
            GenericStack reported = drained.reported();
            // Unfunded firings are billed only when a reported stack exists; with no reported
            // stack they add no need at all.
            if (drained.unfundedFirings().signum() > 0L && reported != null) {
                bill(byKey, consumers, details, slot, reported.what(),
                        SlotAccount.chargedUnitsWide(slot, reported, drained.unfundedFirings()), times);
                // The spare note reads the pool after this slot's drain, showing what the other
                // candidates still held.
                noteSpare(spare, reported.what(), slot, pool);
            }
        }
    }

    // Records, under the reported key, what each candidate of the slot still has left in the pool.
    private static void noteSpare(Map<AEKey, Map<AEKey, BigInteger>> spare,
            AEKey reported, IPatternDetails.IInput slot, Map<AEKey, BigInteger> pool) {
        // A slot with no candidate array leaves no spare entry.
        GenericStack[] candidates = slot.getPossibleInputs();
        if (candidates == null) return;
        // A LinkedHashMap keeps candidates in slot order before describeSpare ranks them.
        Map<AEKey, BigInteger> leftovers = spare.computeIfAbsent(reported, ignored -> new LinkedHashMap<>());
        for (GenericStack candidate : candidates) {
            if (candidate == null || candidate.what() == null) continue;
            BigInteger onHand = pool.get(candidate.what());
            // Repeated notes for the same reported key add their readings; candidates absent from
            // the pool count as zero, which is how describeSpare can print [all-empty].
            leftovers.merge(candidate.what(), onHand == null ? BigInteger.ZERO : onHand, BigInteger::add);
        }
    }

    private static void bill(Map<AEKey, BigInteger[]> byKey,
            Map<AEKey, Map<String, BigInteger>> consumers,
            IPatternDetails details, IPatternDetails.IInput slot,
            AEKey key, BigInteger amount, PlanAmount times) {
        // Null or non-positive amounts are ignored, so no empty consumer labels appear.
        if (amount == null || amount.signum() <= 0L) return;
        slot(byKey, key, 0).add(amount);
        // The label joins definition, class simple name, units per firing of the first candidate
        // and the firing count as definition#Name unit=<units>x<times>; billings under an
        // identical label add together.
        consumers.computeIfAbsent(key, ignored -> new LinkedHashMap<>()).merge(
                details.getDefinition() + "#" + details.getClass().getSimpleName()
                        + " unit=" + SlotAccount.unitsPerFiring(slot, SlotAccount.firstCandidate(slot)) + "x" + times,
                amount, BigInteger::add);
    }

    private static String amountCell(@Nullable WideLedgerSnapshot wideLedgers, WideAmountKind kind,
            AEKey key, @Nullable KeyCounter narrow) {
        // A wide value for this kind and key always wins over the narrow counter.
        BigInteger wideTruth = wideLedgers == null ? null : wideLedgers.get(kind, key);
        if (wideTruth != null) return wideTruth.toString();
        // A missing counter reads 0 and negatives clamp to 0, so a reading of -5 prints 0.
        long reading = narrow == null ? 0L : Math.max(0L, narrow.get(key));
        return reading == Long.MAX_VALUE ? SENTINEL_MARK : Long.toString(reading);
    }

    /**
     * Up to three candidates with pool amounts left for the key's unfunded slots, largest first.
     */
    private static String describeSpare(Map<AEKey, Map<AEKey, BigInteger>> spare, AEKey key) {
        Map<AEKey, BigInteger> leftovers = spare.get(key);
        // No note for the key prints [].
        if (leftovers == null || leftovers.isEmpty()) return "[]";
        ArrayList<Map.Entry<AEKey, BigInteger>> ranked = new ArrayList<>();
        for (Map.Entry<AEKey, BigInteger> entry : leftovers.entrySet()) {
            // Only candidates with positive leftovers are ranked.
            if (entry.getValue().signum() > 0L) ranked.add(entry);
        }
        // Notes exist but every leftover is zero.
        if (ranked.isEmpty()) return "[all-empty]";
        ranked.sort(Map.Entry.<AEKey, BigInteger>comparingByValue().reversed());
        StringBuilder described = new StringBuilder("[");
        for (Map.Entry<AEKey, BigInteger> entry : ranked.subList(0, Math.min(3, ranked.size()))) {
            if (described.length() > 1) described.append(", ");
            described.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // Beyond three, the rest are counted, so five positive leftovers print three then ...(+2).
        if (ranked.size() > 3) described.append(" ...(+").append(ranked.size() - 3).append(')');
        return described.append(']').toString();
    }

    private static String describeConsumers(Map<AEKey, Map<String, BigInteger>> consumers, AEKey key) {
        Map<String, BigInteger> shares = consumers.get(key);
        if (shares == null || shares.isEmpty()) return "[]";
        ArrayList<Map.Entry<String, BigInteger>> ranked = new ArrayList<>(shares.entrySet());
        // Top three consumers by billed amount; unlike describeSpare, no overflow count is shown.
        ranked.sort(Map.Entry.<String, BigInteger>comparingByValue().reversed());
        StringBuilder described = new StringBuilder("[");
        for (Map.Entry<String, BigInteger> entry : ranked.subList(0, Math.min(3, ranked.size()))) {
            if (described.length() > 1) described.append(", ");
            described.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return described.append(']').toString();
    }

    /**
     * View onto one cell (0 = need, 1 = supply) of a key's totals.
     */
    private static BigIntegerHolder slot(Map<AEKey, BigInteger[]> byKey, AEKey key, int index) {
        // The zeroed pair is created on first touch, so the holder always wraps an existing array.
        return new BigIntegerHolder(byKey.computeIfAbsent(key, ignored -> new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO}), index);
    }

    /**
     * BigInteger is immutable, so add writes the new sum back into the shared array cell; the
     * holder itself is discarded after each call.
     */
    private record BigIntegerHolder(BigInteger[] totals, int index) {
        void add(BigInteger amount) {
            totals[index] = totals[index].add(amount);
        }
    }
}

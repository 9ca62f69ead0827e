/*
 * Gathers a crafting plan's per-key stored, missing and crafting amounts as BigInteger. It prefers
 * the wide ledgers attached to the plan over the plan's long counters. fromPlan builds the three
 * maps, and displaySnapshot repackages them for wide display. entries narrows them to long for the
 * standard summary entries.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideAmountKind;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public record PlanSummaryAmounts(
        Map<AEKey, BigInteger> stored,
        Map<AEKey, BigInteger> missing,
        Map<AEKey, BigInteger> crafting) {
    /**
     * Map.copyOf makes the maps immutable and throws on null keys or values.
     */
    public PlanSummaryAmounts {
        stored = Map.copyOf(stored);
        missing = Map.copyOf(missing);
        crafting = Map.copyOf(crafting);
    }

    public static PlanSummaryAmounts fromPlan(ICraftingPlan plan) {
        // A null plan gives three empty maps rather than failing.
        if (plan == null) {
            return new PlanSummaryAmounts(Map.of(), Map.of(), Map.of());
        }
        var wide = WideAmountPlanCarrier.resolveWideLedgers(plan);
        var stored = read(plan.usedItems(), wide.entries(WideAmountKind.USED));
        var missing = read(plan.missingItems(), wide.entries(WideAmountKind.MISSING));
        var emitted = read(plan.emittedItems(), wide.entries(WideAmountKind.EMIT));
        // Emitted amounts count twice: they are merged into stored here and also seed crafting.
        emitted.forEach((key, amount) -> stored.merge(key, amount, BigInteger::add));
        var crafting = new HashMap<>(emitted);
        HashMap<IPatternDetails, BigInteger> times = new HashMap<>(
                WideAmountPlanCarrier.resolveWideCrafts(plan).entries());
        // Wide craft counts win; narrow pattern times only fill in patterns the wide ledger lacks.
        plan.patternTimes().forEach((pattern, count) -> times.putIfAbsent(pattern, BigInteger.valueOf(count)));
        times.forEach((pattern, count) -> {
            for (GenericStack output : pattern.getOutputs()) {
                // Each run adds every output's amount, e.g. 3 runs of a pattern making 2 of a key
                // add 6 to that key.
                crafting.merge(
                        output.what(),
                        count.multiply(BigInteger.valueOf(output.amount())),
                        BigInteger::add);
            }
        });
        return new PlanSummaryAmounts(stored, missing, crafting);
    }

    private static HashMap<AEKey, BigInteger> read(
            KeyCounter narrow,
            Map<AEKey, BigInteger> wide) {
        // Narrow values fill only keys absent from the wide map, so a key present in both keeps
        // its wide amount.
        var result = new HashMap<>(wide);
        for (Object2LongMap.Entry<AEKey> entry : narrow) {
            result.putIfAbsent(entry.getKey(), BigInteger.valueOf(entry.getLongValue()));
        }
        return result;
    }

    public WideLedgerSnapshot displaySnapshot() {
        // The argument order is missing, stored, crafting, which differs from this record's field
        // order.
        return WideLedgerSnapshot.capture(
                counter(missing),
                counter(stored),
                counter(crafting));
    }

    private static WideKeyCounter counter(Map<AEKey, BigInteger> amounts) {
        var result = new WideKeyCounter();
        amounts.forEach(result::add);
        return result;
    }

    public List<CraftingPlanSummaryEntry> entries() {
        var keys = new HashSet<>(stored.keySet());
        keys.addAll(missing.keySet());
        keys.addAll(crafting.keySet());
        var entries = new ArrayList<CraftingPlanSummaryEntry>();
        // Each key found in any of the three maps yields one entry; a map lacking the key
        // contributes 0 through narrow.
        for (var key : keys) {
            entries.add(new CraftingPlanSummaryEntry(
                    key,
                    narrow(missing.get(key)),
                    narrow(stored.get(key)),
                    narrow(crafting.get(key))));
        }
        Collections.sort(entries);
        return List.copyOf(entries);
    }

    private static long narrow(BigInteger amount) {
        return amount == null ? 0 : Ae2Amounts.toLong(PlanAmount.of(amount));
    }
}

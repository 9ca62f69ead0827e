/*
 * Tracks how many firings each pattern still owes, as BigInteger counts, and turns those debts
 * into claims on pooled materials. Debts grow through incur and shrink through settle. The map
 * only ever stores positive counts, so a pattern is pending exactly when it has an entry.
 * pendingPoolClaims walks tasks in the caller's order and asks SlotAccount which inputs each debt
 * can fund. writeEntry and readEntry persist a single debt as a byte array tag.
 */
package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.crafting.material.SlotAccount;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

final class BatchObligationLedger {

    static final String NBT_ENTRY_OBLIGATION_WIDE = "#batchObligationWide";

    /**
     * Insertion order is kept so that pendingPatterns and noteSettlementAttempt can rotate
     * patterns. An entry is removed once its debt reaches zero.
     */
    private final Map<IPatternDetails, BigInteger> pending = new LinkedHashMap<>();

    BigInteger pendingFirings(@Nullable IPatternDetails details) {
        // A null or unknown pattern owes nothing.
        BigInteger owed = details == null ? null : pending.get(details);
        return owed == null ? BigInteger.ZERO : owed;
    }

    PlanAmount pendingFiringsWide(@Nullable IPatternDetails details) {
        return PlanAmount.of(pendingFirings(details));
    }

    boolean hasPending(IPatternDetails details) {
        return pendingFirings(details).signum() > 0;
    }

    boolean hasAnyPending() {
        return !pending.isEmpty();
    }

    void incur(IPatternDetails details, BigInteger firings) {
        // Zero or negative amounts are ignored, which keeps every stored value positive.
        if (firings.signum() <= 0) return;
        pending.merge(details, firings, BigInteger::add);
    }

    WideKeyCounter pendingPoolClaims(Iterable<Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress>> orderedTasks,
                                     Function<AEKey, BigInteger> poolExact,
                                     @Nullable Predicate<AEKey> noPoolSupply) {
        WideKeyCounter claims = new WideKeyCounter();
        // If nothing is pending or an argument is missing, the result is an empty counter.
        if (!hasAnyPending() || orderedTasks == null || poolExact == null) {
            return claims;
        }
        HashMap<AEKey, BigInteger> remaining = new HashMap<>();
        for (Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress> task : orderedTasks) {
            IPatternDetails details = task == null ? null : task.getKey();
            BigInteger owed = pendingFirings(details);
            if (details == null || owed.signum() <= 0 || details.getInputs() == null) {
                continue;
            }
            for (IPatternDetails.IInput slot : details.getInputs()) {
                // computeIfAbsent only calls poolExact for keys not yet in the map. A key shared
                // by later slots or patterns therefore keeps the entry already there instead of
                // getting a fresh pool reading.
                seedRemaining(remaining, slot, poolExact);
                // Each slot is drained for the full owed firing count, and the amounts it can fund
                // are summed into claims per key.
                SlotAccount.WideDrain drained = SlotAccount.drainSlotWide(remaining, slot, owed, noPoolSupply);
                for (Map.Entry<AEKey, BigInteger> entry : drained.funded().entrySet()) {
                    claims.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return claims;
    }

    private static void seedRemaining(Map<AEKey, BigInteger> remaining,
                                      @Nullable IPatternDetails.IInput slot,
                                      Function<AEKey, BigInteger> poolExact) {
        GenericStack[] candidates = slot == null ? null : slot.getPossibleInputs();
        if (candidates == null) {
            return;
        }
        for (GenericStack candidate : candidates) {
            AEKey key = candidate == null ? null : candidate.what();
            if (key != null) {
                remaining.computeIfAbsent(key, poolExact);
            }
        }
    }

    BigInteger settle(IPatternDetails details, long paidFirings) {
        return settle(details, BigInteger.valueOf(paidFirings));
    }

    BigInteger settle(IPatternDetails details, BigInteger paidFirings) {
        // A null pattern or a non-positive payment changes nothing and reports the current debt.
        if (details == null || paidFirings.signum() <= 0) {
            return pendingFirings(details);
        }
        // Example: owing 10 and paying 4 stores 6. Paying 12 removes the entry and returns zero,
        // and the surplus is dropped.
        BigInteger owed = pendingFirings(details).subtract(paidFirings);
        if (owed.signum() <= 0) {
            pending.remove(details);
            return BigInteger.ZERO;
        }
        pending.put(details, owed);
        return owed;
    }

    // Re-inserting moves the pattern to the end of the insertion order.
    void noteSettlementAttempt(IPatternDetails details) {
        BigInteger owed = pending.remove(details);
        // A pattern with no debt is not added.
        if (owed != null) {
            pending.put(details, owed);
        }
    }

    List<IPatternDetails> pendingPatterns() {
        // Returns a snapshot in insertion order, so settling or reordering during iteration cannot
        // disturb the loop.
        return new ArrayList<>(pending.keySet());
    }

    BigInteger totalPending() {
        BigInteger total = BigInteger.ZERO;
        for (BigInteger owed : pending.values()) {
            total = total.add(owed);
        }
        return total;
    }

    static void writeEntry(CompoundTag item, BigInteger firings) {
        // Only positive counts are written, so a zero debt leaves no tag and reads back as zero.
        if (item == null || firings == null || firings.signum() <= 0) return;
        // Stored as BigInteger's two's complement bytes, so 300 becomes the two bytes 1 and 44.
        item.putByteArray(NBT_ENTRY_OBLIGATION_WIDE, firings.toByteArray());
    }

    static BigInteger readEntry(CompoundTag item) {
        if (item == null || !item.contains(NBT_ENTRY_OBLIGATION_WIDE, Tag.TAG_BYTE_ARRAY)) {
            return BigInteger.ZERO;
        }
        byte[] encoded = item.getByteArray(NBT_ENTRY_OBLIGATION_WIDE);
        // A missing tag, a tag of another type or an empty array all read as zero.
        return encoded.length == 0 ? BigInteger.ZERO : new BigInteger(encoded);
    }
}

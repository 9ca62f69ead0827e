package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.ClampedMath;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCeilings;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideMath;
import git.chexson.chexsonsaeutils.crafting.material.SlotAccount;
import git.chexson.chexsonsaeutils.crafting.recursive.RingSeedLedger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/*
 * Reservation state shared by the patterns of one parallel crafting job, built from each task's exact
 * remaining firings.
 *
 * It combines three limits on how much stock a pattern may spend:
 * - the pattern's remaining family quota from the material allocation,
 * - ring-seed reserves, which withhold what a ring's members still owe from every non-member,
 * - the first-candidate lock, which keeps stock needed by slots without an alternative key, minus
 *   what sibling production can release.
 *
 * Keys declared unbounded bypass all of these. Immutable after build.
 */
final class ParallelPlanReservation {
    /** Pending production at or above this amount is treated as unrepresentable. */
    private static final PlanAmount LONG_MAX_AMOUNT = PlanAmount.of(Long.MAX_VALUE);

    /**
     * The owed amount is withheld from every pattern not in exemptConsumers. The ring's members
     * are exempt.
     */
    private record SeedKeyReserve(PlanAmount amount, Set<IPatternDetails> exemptConsumers) {}

    /** Seed reserves of one ring family; a pattern may only spend stock beyond what is owed by the
     *  entries it is not a member of. */
    private record RingSeedReserve(List<SeedKeyReserve> entries) {
        /**
         * Sums only the entries whose members do not include self. Example: stored 100, entries
         * owed 30 and 50 with self in neither, gives 100 - 80 = 20. If the entries owe 120, the
         * result is 0.
         */
        @Nullable private BigInteger clampPool(BigInteger stored, IPatternDetails self) {
            PlanAmount owed = PlanAmount.ZERO;
            boolean locksAnything = false;
            for (SeedKeyReserve entry : entries) {
                if (!entry.exemptConsumers().contains(self)) {
                    owed = owed.add(entry.amount());
                    locksAnything = true;
                }
            }
            // Null, not stored, tells the caller no reserve applied. Self is a member of every
            // entry, so nothing is withheld from it.
            if (!locksAnything) return null;
            BigInteger locked = owed.exactValue();
            return stored.compareTo(locked) <= 0 ? BigInteger.ZERO : stored.subtract(locked);
        }
    }

    /** First-candidate need per key, from slots that have no alternative key. */
    private final Map<AEKey, Long> firstCandidateNeed;
    /** First-candidate demand per key, from all slots. */
    private final Map<AEKey, Long> firstCandidateDemand;
    /** Exact pending production of the job's tasks, per key. */
    private final Map<AEKey, PlanAmount> pendingProduction;
    /** Keys whose pending production reaches Long.MAX_VALUE: no trustworthy reading, no discount. */
    private final Set<AEKey> unrepresentableProduction;
    /** Shared stock per key. */
    private final Map<AEKey, Long> pool;
    private final MaterialAllocation materialAllocation;
    private final Set<AEKey> unboundedKeys;
    /** Ring-seed reserves keyed by the seed family's primary key. */
    private final Map<Object, RingSeedReserve> ringSeedReserves;

    private ParallelPlanReservation(
            Map<AEKey, Long> firstCandidateNeed, Map<AEKey, Long> firstCandidateDemand,
            Map<AEKey, PlanAmount> pendingProduction,
            Set<AEKey> unrepresentableProduction, Map<AEKey, Long> pool,
            MaterialAllocation materialAllocation, Set<AEKey> unboundedKeys,
            Map<Object, RingSeedReserve> ringSeedReserves) {
        this.firstCandidateNeed = firstCandidateNeed;
        this.firstCandidateDemand = firstCandidateDemand;
        this.pendingProduction = pendingProduction;
        this.unrepresentableProduction = unrepresentableProduction;
        this.pool = pool;
        this.materialAllocation = materialAllocation;
        this.unboundedKeys = unboundedKeys;
        this.ringSeedReserves = ringSeedReserves;
    }

    static ParallelPlanReservation build(Iterable<Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress>> tasks,
                                         Map<AEKey, Long> pool, MaterialAllocation materialAllocation) {
        return build(tasks, pool, materialAllocation, Set.of());
    }

    static ParallelPlanReservation build(Iterable<Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress>> tasks,
                                         Map<AEKey, Long> pool, MaterialAllocation materialAllocation,
                                         Set<AEKey> unboundedKeys) {
        return build(tasks, pool, materialAllocation, unboundedKeys, null);
    }

    static ParallelPlanReservation build(Iterable<Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress>> tasks,
                                         Map<AEKey, Long> pool, MaterialAllocation materialAllocation,
                                         Set<AEKey> unboundedKeys,
                                         @Nullable Map<Object, RingSeedLedger.SeedDemand> ringSeedDemands) {
        return build(tasks, pool, materialAllocation, unboundedKeys, ringSeedDemands, null);
    }

    /**
     * @param batchObligations optional pending firings per pattern, passed on to
     *                         {@link RingSeedLedger#outstandingFirings} when sizing ring-seed reserves
     */
    static ParallelPlanReservation build(Iterable<Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress>> tasks,
                                         Map<AEKey, Long> pool, MaterialAllocation materialAllocation,
                                         Set<AEKey> unboundedKeys,
                                         @Nullable Map<Object, RingSeedLedger.SeedDemand> ringSeedDemands,
                                         @Nullable BatchObligationLedger batchObligations) {
        // Two passes over the tasks: production first, then first-candidate need and demand.
        List<Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress>> taskList = new ArrayList<>();
        // The tasks are walked three times, so they are copied into a list once.
        for (var entry : tasks) taskList.add(entry);
        Map<AEKey, Long> need = new HashMap<>();
        Map<AEKey, Long> demand = new HashMap<>();
        Map<AEKey, PlanAmount> production = new HashMap<>();
        Set<AEKey> revokedNeedKeys = new HashSet<>();
        Set<AEKey> revokedDemandKeys = new HashSet<>();
        Set<AEKey> unrepresentableProduction = new HashSet<>();
        for (var entry : taskList) {
            IPatternDetails details = entry.getKey();
            PlanAmount firings = productionFirings(entry.getValue());
            // Production uses exact firings, so large counts still mark a key unrepresentable.
            if (details == null || firings.signum() <= 0L) continue;
            accumulateProduction(production, unrepresentableProduction, details, firings);
        }
        for (var entry : taskList) {
            IPatternDetails details = entry.getKey();
            long firings = representableFirings(entry.getValue());
            // Here firings above the long ceiling read as zero, so such a task adds no need or
            // demand.
            if (details == null || firings <= 0L) continue;
            accumulateFirstCandidateNeed(need, revokedNeedKeys, demand, revokedDemandKeys, details, firings);
        }
        Set<AEKey> exactUnboundedKeys = new HashSet<>();
        if (unboundedKeys != null) {
            // Null keys are dropped, and the keys are copied into a set owned by this instance.
            for (AEKey key : unboundedKeys) if (key != null) exactUnboundedKeys.add(key);
        }
        return new ParallelPlanReservation(need, demand, production,
                unrepresentableProduction, pool, materialAllocation, exactUnboundedKeys,
                buildRingSeedReserve(taskList, ringSeedDemands, batchObligations));
    }

    /**
     * Ring-seed reserves: per ring family and seed key, what the member patterns still consume over their
     * outstanding firings, less what they return. Keys with no outstanding consumption get no reserve.
     */
    private static Map<Object, RingSeedReserve> buildRingSeedReserve(
            List<Map.Entry<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress>> taskList,
            @Nullable Map<Object, RingSeedLedger.SeedDemand> ringSeedDemands,
            @Nullable BatchObligationLedger batchObligations) {
        if (ringSeedDemands == null || ringSeedDemands.isEmpty() || taskList.isEmpty()) return Map.of();
        // A pattern listed twice keeps its last task progress.
        Map<IPatternDetails, ParallelExecutingCraftingJob.TaskProgress> siblings = new HashMap<>(
                Math.max(16, taskList.size() * 2));
        for (var entry : taskList) {
            if (entry.getKey() == null) continue;
            siblings.put(entry.getKey(), entry.getValue());
        }
        Map<Object, RingSeedReserve> reserves = new HashMap<>();
        for (var family : ringSeedDemands.entrySet()) {
            List<SeedKeyReserve> entries = new ArrayList<>();
            for (RingSeedLedger.SeedKeyDemand demand : family.getValue().seedKeys()) {
                // Total consumption and returns over the members' outstanding firings. When the returns
                // cover the consumption, the full consumption stays reserved.
                PlanAmount owed = PlanAmount.ZERO;
                PlanAmount handedBack = PlanAmount.ZERO;
                for (IPatternDetails member : demand.members()) {
                    long perFiringConsume = demand.perFiringConsume().getOrDefault(member, 0L);
                    long perFiringReturn = demand.perFiringReturn().getOrDefault(member, 0L);
                    // Members that neither consume nor return the seed key add nothing.
                    if (perFiringConsume <= 0L && perFiringReturn <= 0L) continue;
                    ParallelExecutingCraftingJob.TaskProgress sibling = siblings.get(member);
                    // Members with no task in this job owe nothing.
                    if (sibling == null) continue;
                    PlanAmount firings = RingSeedLedger.outstandingFirings(sibling.exactRemaining(),
                            batchObligations == null ? null : batchObligations.pendingFiringsWide(member));
                    if (firings.signum() <= 0L) continue;
                    if (perFiringConsume > 0L) owed = owed.add(WideMath.mul(perFiringConsume, firings));
                    if (perFiringReturn > 0L) handedBack = handedBack.add(WideMath.mul(perFiringReturn, firings));
                }
                // A key nobody consumes gets no entry, even if members return it.
                if (owed.signum() <= 0L) continue;
                // Example: consume 4 and return 1 per firing over 10 firings reserves 40 - 10 =
                // 30. With a return of 5 per firing, 50 covers 40, so the full 40 is reserved.
                PlanAmount reserve = handedBack.compareTo(owed) >= 0 ? owed : owed.subtract(handedBack);
                entries.add(new SeedKeyReserve(reserve, demand.members()));
            }
            if (entries.isEmpty()) continue;
            // Families with no consuming key get no reserve at all.
            reserves.put(family.getKey(), new RingSeedReserve(List.copyOf(entries)));
        }
        return reserves;
    }

    private static long representableFirings(@Nullable ParallelExecutingCraftingJob.TaskProgress progress) {
        if (progress == null) return 0L;
        BigInteger exact = progress.exactRemaining().exactValue();
        // Firings above the long ceiling count as zero for first-candidate need; production uses the
        // exact amount.
        return exact.compareTo(WideCeilings.LONG_ACCOUNT) > 0 ? 0L : exact.longValue();
    }

    private static PlanAmount productionFirings(@Nullable ParallelExecutingCraftingJob.TaskProgress progress) {
        return progress == null ? PlanAmount.ZERO : progress.exactRemaining();
    }

    /** Keys declared unbounded bypass every reservation. */
    boolean isUnboundedSupply(@Nullable AEKey key) {
        return key != null && unboundedKeys.contains(key);
    }

    /**
     * The stock of {@code key} this pattern may spend, narrowed to a long: the stored amount after the
     * ring-seed reserve, capped by the pattern's quota or, without one, reduced by the first-candidate lock.
     */
    long usableFor(AEKey key, long stored, @Nullable IPatternDetails self, long selfFirings,
                   @Nullable IPatternDetails.IInput slot, boolean fallbackOnSite) {
        // The exact result is narrowed to a long through Ae2Amounts.toLong.
        return Ae2Amounts.toLong(PlanAmount.of(
                usableForExact(key, BigInteger.valueOf(stored), self, selfFirings, slot, fallbackOnSite)));
    }

    /** Wide variant taking the firings as a long. */
    BigInteger usableForExact(AEKey key, BigInteger stored, @Nullable IPatternDetails self, long selfFirings,
                              @Nullable IPatternDetails.IInput slot, boolean fallbackOnSite) {
        return usableForExact(key, stored, self, BigInteger.valueOf(selfFirings), slot, fallbackOnSite);
    }

    BigInteger usableForExact(AEKey key, BigInteger stored, @Nullable IPatternDetails self,
                              BigInteger selfFirings, @Nullable IPatternDetails.IInput slot,
                              boolean fallbackOnSite) {
        // Checked before the unbounded test, so even an unbounded key yields zero when nothing is
        // stored.
        if (stored.signum() <= 0) return BigInteger.ZERO;
        if (isUnboundedSupply(key)) return stored;
        // Ring-seed reserves are withheld first; ring members are exempt from their own seed key's reserve.
        BigInteger clampedPool = spendableAfterRingSeedReserve(key, stored, self);
        // Null means no reserve applied, so the full stock stays spendable.
        BigInteger spendable = clampedPool == null ? stored : clampedPool;
        // The quota lookup passes a null slot, so the quota-basis check in quotaExact never
        // applies here. Once a quota exists, the first-candidate lock is not used. A negative
        // quota is floored to zero.
        PlanAmount quota = self != null && (slot == null || !SlotAccount.selfRepaying(slot, key))
                ? quotaExact(key, self, null) : null;
        if (quota != null) return spendable.min(quota.exactValue().max(BigInteger.ZERO));
        BigInteger usable = spendable;
        long locked = firstCandidateNeed.getOrDefault(key, 0L);
        // The first-candidate lock only applies when production for the key is trustworthy and the caller
        // is on the on-site fallback or could use another key for this slot.
        boolean productionUntrusted = productionHasNoTrustworthyReading(key);
        // Untrusted production skips the lock entirely rather than locking with a zero discount.
        if (locked > 0L && !productionUntrusted
                && (fallbackOnSite || canAvoidThisKey(slot, key))) {
            usable = usable.subtract(BigInteger.valueOf(
                    reservedForExclusiveConsumers(key, locked, self, selfFirings)));
        }
        // The reserved amount can exceed the spendable stock, so the result is floored at zero
        // here.
        return usable.max(BigInteger.ZERO);
    }

    /** Stock left for {@code self} after the ring-seed reserve of the key's family, or null when none applies. */
    @Nullable BigInteger spendableAfterRingSeedReserve(@Nullable AEKey key, @Nullable BigInteger stored,
                                                       @Nullable IPatternDetails self) {
        if (key == null || stored == null || self == null || ringSeedReserves.isEmpty()) return null;
        // Reserves are keyed by primary key, so every variant of a family shares one reserve.
        RingSeedReserve reserve = ringSeedReserves.get(key.getPrimaryKey());
        if (reserve == null) return null;
        return reserve.clampPool(stored, self);
    }

    /** True when the pending production of this key is unrepresentable. */
    boolean productionHasNoTrustworthyReading(@Nullable AEKey key) {
        return key != null && unrepresentableProduction.contains(key);
    }

    int untrustedProductionKeyCount() {
        return unrepresentableProduction.size();
    }

    /** This pattern's remaining quota on {@code key}, or -1 when uncapped. */
    long remainingQuota(IPatternDetails self, AEKey key) {
        PlanAmount mine = quotaExact(key, self, null);
        // -1 is reserved for uncapped, so a negative remaining quota is floored to 0.
        return mine == null ? -1L : Ae2Amounts.toLong(mine.max(PlanAmount.ZERO));
    }

    /** Exact remaining family quota, or null when uncapped or the slot repays itself. */
    @Nullable PlanAmount quotaExact(@Nullable AEKey key, @Nullable IPatternDetails self,
                                    @Nullable IPatternDetails.IInput slot) {
        if (key == null || self == null || slot != null && SlotAccount.selfRepaying(slot, key)) return null;
        if (isUnboundedSupply(key)) return null;
        // With a slot given, a pattern that has quotas but no basis for this key is treated as
        // uncapped.
        if (slot != null && materialAllocation.hasPatternQuota(self) && !hasQuotaBasis(self, key)) return null;
        return remainingShare(self, key);
    }

    long quotaFor(@Nullable AEKey key, @Nullable IPatternDetails self,
                  @Nullable IPatternDetails.IInput slot) {
        // A self-repaying slot is uncapped here. Otherwise the slot is ignored and the check goes
        // straight to remainingQuota.
        if (key == null || self == null || slot != null && SlotAccount.selfRepaying(slot, key)) return -1L;
        return remainingQuota(self, key);
    }

    boolean hasQuotaBasis(@Nullable IPatternDetails self, @Nullable AEKey key) {
        return materialAllocation.hasQuotaBasis(self, key);
    }

    @Nullable private PlanAmount remainingShare(IPatternDetails self, AEKey key) {
        return materialAllocation.remainingFamilyQuota(self, key);
    }

    /** Sum of the positive amounts over the variants of {@code key}'s family. */
    static PlanAmount shareOf(@Nullable WideKeyCounter amounts, AEKey key) {
        if (key == null || amounts == null || amounts.isEmpty()) return PlanAmount.ZERO;
        Object family = key.getPrimaryKey();
        PlanAmount total = PlanAmount.ZERO;
        for (AEKey candidate : amounts.keys()) {
            // Variants are matched by primary key, and non-positive amounts are ignored.
            if (candidate == null || !family.equals(candidate.getPrimaryKey())) continue;
            PlanAmount amount = amounts.getAmount(candidate);
            if (amount != null && amount.signum() > 0) total = total.add(amount);
        }
        return total;
    }

    private static void accumulateProduction(
            Map<AEKey, PlanAmount> production, Set<AEKey> unrepresentableProduction,
            IPatternDetails details, PlanAmount firings) {
        List<GenericStack> outputs = details.getOutputs();
        if (outputs == null) return;
        for (GenericStack output : outputs) {
            if (output == null || output.what() == null || output.amount() <= 0L) continue;
            // Credits are not clamped; totals at or above Long.MAX_VALUE are marked unrepresentable.
            mergeProduction(production, unrepresentableProduction, output.what(),
                    WideMath.mul(output.amount(), firings));
        }
    }

    private static void mergeProduction(Map<AEKey, PlanAmount> production,
                                        Set<AEKey> unrepresentableProduction,
                                        AEKey key, PlanAmount credit) {
        if (credit == null || credit.signum() <= 0L) return;
        PlanAmount stored = production.get(key);
        if (stored == null) {
            production.put(key, credit);
            // A key marked unrepresentable stays marked. Its exact total is still stored, so
            // pendingProductionExact returns it while the lock reads zero.
            if (credit.compareTo(LONG_MAX_AMOUNT) >= 0) unrepresentableProduction.add(key);
            return;
        }
        PlanAmount merged = stored.add(credit);
        production.put(key, merged);
        if (merged.compareTo(LONG_MAX_AMOUNT) >= 0) unrepresentableProduction.add(key);
    }

    /** Pending production as a long for the lock, or zero when unrepresentable. */
    private long pendingProductionForLock(@Nullable AEKey key) {
        // Unrepresentable production releases nothing from the lock rather than a narrowed guess.
        if (key == null || unrepresentableProduction.contains(key)) return 0L;
        return Ae2Amounts.toLong(pendingProduction.getOrDefault(key, PlanAmount.ZERO));
    }

    /** Exact pending production of {@code key}. */
    PlanAmount pendingProductionExact(@Nullable AEKey key) {
        if (key == null) return PlanAmount.ZERO;
        return pendingProduction.getOrDefault(key, PlanAmount.ZERO);
    }

    private static void dropAsUntrustworthy(Map<AEKey, Long> map, Set<AEKey> untrusted, AEKey key) {
        map.remove(key);
        untrusted.add(key);
    }

    /**
     * Adds each slot's first-candidate charge to the demand, and to the need when the slot has no
     * alternative key. Saturated charges are skipped.
     */
    private static void accumulateFirstCandidateNeed(Map<AEKey, Long> need, Set<AEKey> revokedNeedKeys,
                                                     Map<AEKey, Long> demand, Set<AEKey> revokedDemandKeys,
                                                     IPatternDetails details, long firings) {
        IPatternDetails.IInput[] slots = details.getInputs();
        if (slots == null) return;
        for (IPatternDetails.IInput slot : slots) {
            GenericStack first = SlotAccount.firstCandidate(slot);
            if (first == null) continue;
            long units = SlotAccount.chargedUnits(slot, first, firings);
            // A saturated charge would poison the totals, so it adds neither need nor demand.
            if (isSaturatingSentinel(units)) continue;
            merge(demand, revokedDemandKeys, first.what(), units);
            // Only slots without an alternative key add to the need that drives the lock.
            if (!hasSiblingKey(slot, first.what())) {
                merge(need, revokedNeedKeys, first.what(), units);
            }
        }
    }

    private static boolean hasSiblingKey(@Nullable IPatternDetails.IInput slot, AEKey key) {
        // The constant 1 makes any alternative key count, whatever its stock.
        return SlotAccount.hasAlternative(slot, key, candidate -> 1L);
    }

    /** Whether the slot has an alternative key, judged by its pool stock plus pending production. */
    private boolean canAvoidThisKey(@Nullable IPatternDetails.IInput slot, AEKey key) {
        // Alternatives are weighed by pool stock plus pending production. Untrusted production
        // counts as zero here.
        return SlotAccount.hasAlternative(slot, key, candidate ->
                ClampedMath.addUp(pendingProductionForLock(candidate),
                        pool.getOrDefault(candidate, 0L)));
    }

    /**
     * Locked need not released by pending production that other consumers leave over, less the caller's
     * own locked need.
     */
    private long reservedForExclusiveConsumers(AEKey key, long locked,
                                               @Nullable IPatternDetails self, BigInteger selfFirings) {
        // Worked example: demand 100, own claim 20, so others claim 80. Pending production 120
        // leaves 40 releasable. Locked 70 less 40 gives 30 reserved, and own locked need 10 leaves
        // 20 withheld from this caller. The first own claim counts all the caller's slots, while
        // the last counts only those with no alternative key.
        long ownClaim = ownFirstCandidateNeed(self, selfFirings, key, false);
        long claimedByOthers = saturatingSubtract(firstCandidateDemand.getOrDefault(key, 0L), ownClaim);
        long releaseable = saturatingSubtract(pendingProductionForLock(key), claimedByOthers);
        long reserved = saturatingSubtract(locked, releaseable);
        return saturatingSubtract(reserved, ownFirstCandidateNeed(self, selfFirings, key, true));
    }

    /** This caller's own first-candidate charge of {@code key} at the given firings (summed over its slots). */
    private long ownFirstCandidateNeed(@Nullable IPatternDetails self, BigInteger firings,
                                       AEKey key, boolean lockedOnly) {
        if (self == null || firings.signum() <= 0 || self.getInputs() == null) return 0L;
        long total = 0L;
        for (IPatternDetails.IInput slot : self.getInputs()) {
            GenericStack first = SlotAccount.firstCandidate(slot);
            if (first == null || !key.equals(first.what())) continue;
            if (lockedOnly && hasSiblingKey(slot, key)) continue;
            BigInteger exactUnits = SlotAccount.chargedUnitsWide(slot, first, firings);
            // Charges at or above Long.MAX_VALUE are skipped, not clamped, matching the saturated
            // charges skipped when building need and demand.
            if (exactUnits.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) < 0) {
                total = ClampedMath.addUp(total, exactUnits.longValueExact());
            }
        }
        return total;
    }

    private static boolean isSaturatingSentinel(long units) {
        return units == Long.MAX_VALUE;
    }

    /**
     * The first overflow removes the key and records it in the revoked set. Later merges for it
     * are ignored, so the key reads as 0 and its lock never applies. Need and demand keep separate
     * sets, so an overflow in one leaves the other intact.
     */
    private static void merge(Map<AEKey, Long> map, Set<AEKey> revoked, AEKey key, long amount) {
        if (revoked.contains(key)) return;
        Long stored = map.get(key);
        if (stored == null) {
            map.put(key, amount);
            return;
        }
        if (amount > 0L && stored > Long.MAX_VALUE - amount) {
            dropAsUntrustworthy(map, revoked, key);
            return;
        }
        map.put(key, stored + amount);
    }

    private static long saturatingSubtract(long left, long right) {
        // A non-positive right side returns left unchanged. Otherwise the result never drops below
        // zero, e.g. (5, 8) gives 0.
        return right <= 0L ? left : Math.max(0L, left - right);
    }
}

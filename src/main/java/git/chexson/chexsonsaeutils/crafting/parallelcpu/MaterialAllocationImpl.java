/*
 * Keeps one ledger of material quotas per pattern, with three identity-keyed maps of wide
 * counters: amounts assigned, planned envelopes, and amounts recorded as consumed. Quotas arrive
 * either all at once from a plan through adopt, or one at a time at submission through
 * registerSubmitPattern and mintShare, and the source field tells which of these wrote last.
 * Queries compare assigned against eaten either for one exact key or summed over every key sharing
 * the same primary key. narrowArrival trims assigned quotas, walking patterns in execution order,
 * to what actually arrives. State is saved and restored per pattern as NBT.
 */
package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * 单个 CPU 的配额账本。
 */
final class MaterialAllocationImpl implements MaterialAllocation {
    /**
     * Keyed by object identity, so two pattern instances that compare equal still keep separate
     * quotas.
     */
    private final Map<IPatternDetails, WideKeyCounter> assigned = new IdentityHashMap<>();
    private final Map<IPatternDetails, WideKeyCounter> envelopes = new IdentityHashMap<>();
    private final Map<IPatternDetails, WideKeyCounter> eaten = new IdentityHashMap<>();
    /**
     * Holds each pattern in the order it first appeared in any of the three maps; orderedPatterns
     * uses it for patterns missing from the execution order.
     */
    private final List<IPatternDetails> registeredPatterns = new ArrayList<>();
    /**
     * Only one value covers the whole ledger: it stays NONE until adopt succeeds, and
     * registerSubmitPattern or mintShare turn it to SUBMIT.
     */
    private Source source = Source.NONE;

    @Override
    public CompoundTag writePatternToNBT(IPatternDetails pattern, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The shared source is repeated in every pattern's tag, so reading any non-empty tag
        // overwrites it for all patterns.
        tag.putString("source", source.name());
        if (assigned.containsKey(pattern))
            tag.put("assigned", writeCounter(assigned.get(pattern), registries));
        if (envelopes.containsKey(pattern))
            tag.put("envelopes", writeCounter(envelopes.get(pattern), registries));
        if (eaten.containsKey(pattern))
            tag.put("eaten", writeCounter(eaten.get(pattern), registries));
        return tag;
    }

    @Override
    public void readPatternFromNBT(IPatternDetails pattern, CompoundTag tag, HolderLookup.Provider registries) {
        // Any tag written by this class has "source", so only a tag with no stored data is skipped
        // here.
        if (tag.isEmpty())
            return;
        source = Source.valueOf(tag.getString("source"));
        // Registration must come before the puts below, because registerPattern only records a
        // pattern that none of the maps holds yet.
        registerPattern(pattern);
        if (tag.contains("assigned"))
            assigned.put(pattern, readCounter(tag.getList("assigned", Tag.TAG_COMPOUND), registries));
        if (tag.contains("envelopes"))
            envelopes.put(pattern, readCounter(tag.getList("envelopes", Tag.TAG_COMPOUND), registries));
        if (tag.contains("eaten"))
            eaten.put(pattern, readCounter(tag.getList("eaten", Tag.TAG_COMPOUND), registries));
    }

    private static ListTag writeCounter(WideKeyCounter counter, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (var key : counter.keys()) {
            CompoundTag row = key.toTagGeneric(registries);
            // Amounts are stored as two's-complement bytes of the exact BigInteger, so 300 becomes
            // {0x01, 0x2C} and values beyond long range survive.
            row.putByteArray("amount", counter.getAmount(key).exactValue().toByteArray());
            list.add(row);
        }
        return list;
    }

    private static WideKeyCounter readCounter(ListTag list, HolderLookup.Provider registries) {
        WideKeyCounter counter = new WideKeyCounter();
        for (int index = 0; index < list.size(); index++) {
            CompoundTag row = list.getCompound(index);
            var key = AEKey.fromTagGeneric(registries, row);
            // One key that cannot be resolved aborts the whole read instead of dropping just that
            // row.
            if (key == null)
                throw new IllegalArgumentException("材料配额存档含无效键");
            counter.setExact(key, new BigInteger(row.getByteArray("amount")));
        }
        return counter;
    }

    @Override
    public boolean adopt(
            Map<IPatternDetails, WideKeyCounter> planned,
            Map<IPatternDetails, WideKeyCounter> plannedEnvelopes
    ) {
        // An empty plan returns false and leaves source and every map unchanged.
        if (planned.isEmpty())
            return false;
        for (var entry : planned.entrySet()) {
            IPatternDetails pattern = entry.getKey();
            WideKeyCounter amounts = entry.getValue();
            // Null or empty entries are skipped, so they do not create quota rows.
            if (pattern == null || amounts == null || amounts.isEmpty())
                continue;
            registerPattern(pattern);
            assigned.put(pattern, amounts.copy());
        }
        // Envelopes are stored even if every assigned entry was skipped, in which case the method
        // still returns false.
        for (var entry : plannedEnvelopes.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty())
                continue;
            registerPattern(entry.getKey());
            envelopes.put(entry.getKey(), entry.getValue().copy());
        }
        // This checks the whole map, so quotas left from earlier calls also make adopt return
        // true.
        if (assigned.isEmpty())
            return false;
        source = Source.PLAN;
        return true;
    }

    @Override
    public void registerSubmitPattern(IPatternDetails pattern) {
        // The quota starts empty, so the pattern counts in allocatedPatternCount while
        // hasPatternQuota still reports false.
        assigned.computeIfAbsent(pattern, ignored -> {
            registerPattern(pattern);
            return new WideKeyCounter();
        });
        source = Source.SUBMIT;
    }

    @Override
    public void mintShare(IPatternDetails pattern, AEKey key, BigInteger amount) {
        WideKeyCounter counter = assigned.computeIfAbsent(pattern, ignored -> {
            registerPattern(pattern);
            return new WideKeyCounter();
        });
        // A non-positive share only records the key at zero if it is absent, which makes its
        // family a basis for hasQuotaBasis without changing any existing amount.
        if (amount.signum() <= 0) {
            if (!counter.containsKey(key))
                counter.set(key, 0L);
        } else
            counter.add(key, amount);
        source = Source.SUBMIT;
    }

    @Override
    public void recordConsumption(IPatternDetails pattern, AEKey key, long amount) {
        // Null arguments and non-positive amounts are ignored, so the eaten tallies only ever
        // grow.
        if (pattern == null || key == null || amount <= 0)
            return;
        registerPattern(pattern);
        eaten.computeIfAbsent(pattern, ignored -> new WideKeyCounter()).add(key, amount);
    }

    @Override
    public void recordConsumption(IPatternDetails pattern, AEKey key, BigInteger amount) {
        if (pattern == null || key == null || amount == null || amount.signum() <= 0)
            return;
        registerPattern(pattern);
        eaten.computeIfAbsent(pattern, ignored -> new WideKeyCounter()).add(key, amount);
    }

    @Override
    public void narrowArrival(
            Iterable<IPatternDetails> executionOrder,
            AEKey key,
            @Nullable PlanAmount arrived,
            @Nullable PlanAmount outsideArrivals,
            PlanAmount plannedEmit
    ) {
        if (assigned.isEmpty())
            return;
        // The pool is arrived plus outside arrivals, each clamped to at least zero, plus
        // plannedEmit, which is not clamped.
        PlanAmount units = (arrived == null ? PlanAmount.ZERO : arrived.max(PlanAmount.ZERO))
                .add(outsideArrivals == null ? PlanAmount.ZERO : outsideArrivals.max(PlanAmount.ZERO))
                .add(plannedEmit);
        Object family = key.getPrimaryKey();

        // Each pattern draws up to its family basis from the shared pool; with a pool of 10,
        // pattern A with basis 6 keeps all 6, and pattern B with basis 8 is limited to the
        // remaining 4.
        for (IPatternDetails pattern : orderedPatterns(executionOrder)) {
            WideKeyCounter amounts = assigned.get(pattern);
            if (amounts == null || amounts.isEmpty())
                continue;
            List<AEKey> variants = familyKeys(amounts, family);
            if (variants.isEmpty())
                continue;
            // The basis sums only the positive amounts across the family, so variants at zero add
            // nothing.
            PlanAmount basis = familyAmount(amounts, key);
            PlanAmount allowed = units.min(basis);
            units = units.subtract(allowed);
            // A pattern whose whole basis is covered keeps its counter as it is.
            if (allowed.compareTo(basis) >= 0)
                continue;

            PlanAmount remaining = allowed;
            // Variants are trimmed greedily in counter key order, so an allowance of 4 over
            // variants of 3 and 5 leaves 3 and 1, and later variants fall to zero once nothing is
            // left.
            for (AEKey variant : variants) {
                PlanAmount variantAmount = amounts.getAmount(variant);
                PlanAmount updated = remaining.min(variantAmount);
                if (updated.compareTo(variantAmount) < 0)
                    amounts.setExact(variant, updated.exactValue());
                remaining = remaining.subtract(updated);
            }
        }
    }

    @Override
    public Source source() {
        return source;
    }

    @Override
    public boolean hasAllocation() {
        return !assigned.isEmpty();
    }

    @Override
    public int allocatedPatternCount() {
        return assigned.size();
    }

    @Override
    public boolean hasPatternQuota(@Nullable IPatternDetails pattern) {
        WideKeyCounter quota = assigned.get(pattern);
        return quota != null && !quota.isEmpty();
    }

    @Override
    public boolean hasQuotaBasis(@Nullable IPatternDetails pattern, @Nullable AEKey key) {
        if (pattern == null || key == null)
            return false;
        WideKeyCounter quota = assigned.get(pattern);
        if (quota == null)
            return false;
        Object family = key.getPrimaryKey();
        for (AEKey assignedKey : quota.keys())
            if (assignedKey != null && family.equals(assignedKey.getPrimaryKey()))
                return true;
        return false;
    }

    @Override
    public PlanAmount assignedAmount(IPatternDetails pattern, AEKey key) {
        return exactAmount(assigned.get(pattern), key);
    }

    @Override
    public PlanAmount envelopeAmount(IPatternDetails pattern, AEKey key) {
        return exactAmount(envelopes.get(pattern), key);
    }

    @Override
    public PlanAmount eatenAmount(IPatternDetails pattern, AEKey key) {
        return exactAmount(eaten.get(pattern), key);
    }

    @Override
    public PlanAmount assignedFamilyAmount(IPatternDetails pattern, AEKey key) {
        return familyAmount(assigned.get(pattern), key);
    }

    @Override
    public PlanAmount eatenFamilyAmount(IPatternDetails pattern, AEKey key) {
        return familyAmount(eaten.get(pattern), key);
    }

    @Override
    public PlanAmount rawFamilyBalance(IPatternDetails pattern, AEKey key) {
        // No clamp is applied here, so the result is negative once eaten exceeds assigned.
        return assignedFamilyAmount(pattern, key).subtract(eatenFamilyAmount(pattern, key));
    }

    @Override
    @Nullable
    public PlanAmount remainingFamilyQuota(IPatternDetails pattern, AEKey key) {
        // A null result means the pattern has no quota at all, which is distinct from a quota that
        // is used up.
        if (!hasPatternQuota(pattern))
            return null;
        PlanAmount assignedValue = assignedFamilyAmount(pattern, key);
        PlanAmount eatenValue = eatenFamilyAmount(pattern, key);
        // The balance is clamped at zero; a pattern with nothing eaten gets its full assigned
        // family amount back.
        return eatenValue.signum() <= 0 ? assignedValue : assignedValue.subtract(eatenValue).max(PlanAmount.ZERO);
    }

    @Override
    public List<Row> rows(Iterable<IPatternDetails> executionOrder) {
        List<Row> rows = new ArrayList<>();
        // Every pattern from the execution order gets a row, even one with no data, whose lists
        // are then empty.
        for (IPatternDetails pattern : orderedPatterns(executionOrder))
            rows.add(new Row(
                    pattern,
                    keyAmounts(assigned.get(pattern)),
                    keyAmounts(envelopes.get(pattern)),
                    keyAmounts(eaten.get(pattern))));
        return List.copyOf(rows);
    }

    private void registerPattern(IPatternDetails pattern) {
        // Only a pattern that is new to all three maps is appended, so the list holds no
        // duplicates.
        if (!assigned.containsKey(pattern) && !envelopes.containsKey(pattern) && !eaten.containsKey(pattern))
            registeredPatterns.add(pattern);
    }

    /**
     * Builds the execution order with nulls and identity duplicates removed, then appends
     * registered patterns not yet visited, using the rank of their first position.
     */
    private List<IPatternDetails> orderedPatterns(Iterable<IPatternDetails> executionOrder) {
        List<IPatternDetails> ordered = new ArrayList<>();
        Set<IPatternDetails> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // Unlike visited, ranks uses equals, so a registered pattern equal to one in the execution
        // order but not identical to it takes that pattern's rank.
        Map<IPatternDetails, Integer> ranks = new HashMap<>();
        int rank = 0;
        for (IPatternDetails pattern : executionOrder) {
            if (pattern != null) {
                ranks.putIfAbsent(pattern, rank);
                if (visited.add(pattern))
                    ordered.add(pattern);
            }
            rank++;
        }

        List<IPatternDetails> rankedRemainder = new ArrayList<>();
        for (IPatternDetails pattern : registeredPatterns)
            if (visited.add(pattern))
                rankedRemainder.add(pattern);
        int unrankedPosition = rank;
        // List.sort is stable: patterns without a rank sort after ranked ones and keep their
        // registration order.
        rankedRemainder.sort(Comparator.comparingInt(pattern -> ranks.getOrDefault(pattern, unrankedPosition)));
        ordered.addAll(rankedRemainder);
        return ordered;
    }

    private static PlanAmount exactAmount(@Nullable WideKeyCounter counter, AEKey key) {
        return counter == null ? PlanAmount.ZERO : counter.getAmount(key);
    }

    private static PlanAmount familyAmount(@Nullable WideKeyCounter counter, @Nullable AEKey key) {
        // A missing counter or a null key gives zero rather than an error.
        if (counter == null || key == null || counter.isEmpty())
            return PlanAmount.ZERO;
        Object family = key.getPrimaryKey();
        PlanAmount total = PlanAmount.ZERO;
        for (AEKey candidate : counter.keys())
            if (candidate != null && family.equals(candidate.getPrimaryKey())) {
                PlanAmount value = counter.getAmount(candidate);
                if (value.signum() > 0)
                    total = total.add(value);
            }
        return total;
    }

    /**
     * Unlike familyAmount, this keeps keys at zero or below, so narrowArrival also visits them.
     */
    private static List<AEKey> familyKeys(WideKeyCounter counter, Object family) {
        List<AEKey> keys = new ArrayList<>();
        for (AEKey candidate : counter.keys())
            if (candidate != null && family.equals(candidate.getPrimaryKey()))
                keys.add(candidate);
        return keys;
    }

    private static List<KeyAmount> keyAmounts(@Nullable WideKeyCounter counter) {
        if (counter == null || counter.isEmpty())
            return List.of();
        List<KeyAmount> rows = new ArrayList<>();
        for (AEKey key : counter.keys())
            rows.add(new KeyAmount(key, counter.getAmount(key)));
        return List.copyOf(rows);
    }
}

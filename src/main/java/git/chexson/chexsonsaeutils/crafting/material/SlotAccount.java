/*
 * Static helpers for accounting a pattern input slot. They pick valid candidates (non-null key,
 * positive amount), compute per-firing and charged quantities in saturating long or exact
 * BigInteger, and drain a slot's needs from a pool of available amounts. drainSlotWide and
 * drainSlot share one drain loop through the Remaining adapter, so they differ only in number
 * width. A candidate whose remaining key is itself is self-repaying and is charged for one firing
 * only.
 */
package git.chexson.chexsonsaeutils.crafting.material;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.WideCeilings;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import org.jetbrains.annotations.Nullable;

/**
 * 样板槽的记账原语：候选项取首、乘量与消耗语义。
 */
public final class SlotAccount {
    private SlotAccount() {}

    /**
     * 槽的第一有效候选项。
     */
    @Nullable
    public static GenericStack firstCandidate(@Nullable IPatternDetails.IInput slot) {
        // A null slot or a null candidate array gives null; candidate order decides which valid
        // one counts as first.
        GenericStack[] candidates = slot == null ? null : slot.getPossibleInputs();
        if (candidates == null) {
            return null;
        }
        for (GenericStack candidate : candidates) {
            if (isValidCandidate(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    public static boolean isValidCandidate(@Nullable GenericStack candidate) {
        // A zero or negative amount makes a candidate invalid, so it is skipped by every method
        // here.
        return candidate != null && isValidCandidate(candidate.what(), candidate.amount());
    }

    public static boolean isValidCandidate(@Nullable AEKey key, long amountPerFiring) {
        return key != null && amountPerFiring > 0L;
    }

    /** A reachable key and the declared amount per firing of the offer that reached it. */
    public record Reach(AEKey key, long amountPerFiring) {}

    /**
     * Computes reachable keys from declared slot offers and their class members.
     *
     * <p>Each accepted member of an offer's class is reached with that offer's amount; the first
     * offer to reach a key wins. When no member of an offer's class is accepted, the concrete
     * offered key is used instead if it is accepted.
     */
    public static List<Reach> reachUniverse(@Nullable GenericStack[] possible,
                                            Function<AEKey, ? extends @Nullable Iterable<AEKey>> classMembers,
                                            Predicate<AEKey> accepts) {
        // A null offer array yields an empty list.
        if (possible == null) {
            return List.of();
        }
        // Insertion order plus putIfAbsent keeps the first offer's amount. Example: offers A×2
        // then B×5 whose classes both contain X reach X with amount 2.
        LinkedHashMap<AEKey, Reach> seen = new LinkedHashMap<>();
        for (GenericStack candidate : possible) {
            if (!isValidCandidate(candidate)) { continue; }
            AEKey declared = candidate.what();
            // A null member list is handled like a class with no accepted member.
            Iterable<AEKey> members = classMembers.apply(declared);
            boolean reached = false;
            if (members != null) {
                for (AEKey member : members) {
                    if (member != null && accepts.test(member)) {
                        seen.putIfAbsent(member, new Reach(member, candidate.amount()));
                        reached = true;
                    }
                }
            }
            // The declared key is used only when no class member was accepted; if any member was,
            // the declared key is not added even when it is accepted itself.
            if (!reached && accepts.test(declared)) {
                seen.putIfAbsent(declared, new Reach(declared, candidate.amount()));
            }
        }
        // Returns a new mutable list in first-reach order.
        return new ArrayList<>(seen.values());
    }

    /**
     * 一次 firing 中该候选项实际消耗的原料数量（槽乘量 × 候选量，饱和到 Long.MAX_VALUE）。
     * 槽无效或候选无效返回 0。
     */
    public static long unitsPerFiring(@Nullable IPatternDetails.IInput slot, @Nullable GenericStack candidate) {
        if (slot == null || !isValidCandidate(candidate)) {
            return 0L;
        }
        // Example: multiplier 4 and amount 3 give 12; a product past Long.MAX_VALUE is capped
        // there.
        return saturatingMultiply(slot.getMultiplier(), candidate.amount());
    }

    /**
     * 候选项是否自回收。
     */
    public static boolean selfRepaying(@Nullable IPatternDetails.IInput slot, @Nullable GenericStack candidate) {
        return candidate != null && selfRepaying(slot, candidate.what());
    }

    /**
     * 候选项键是否自回收（槽的剩余键就是它自己）。
     */
    public static boolean selfRepaying(@Nullable IPatternDetails.IInput slot, @Nullable AEKey key) {
        // Asks the slot what remains of this key after a firing; an answer equal to the key means
        // it comes back.
        return slot != null && key != null && key.equals(slot.getRemainingKey(key));
    }

    /**
     * 计费的 firing 数：自回收候选项只计一次。
     */
    public static long chargedFirings(IPatternDetails.IInput slot, GenericStack candidate, long firings) {
        // Example: 64 firings of a self-repaying candidate are charged as 1.
        return selfRepaying(slot, candidate) ? 1L : firings;
    }

    /**
     * 候选项按计费 firing 数的消耗量，饱和。
     */
    public static long chargedUnits(@Nullable IPatternDetails.IInput slot,
                                    @Nullable GenericStack candidate,
                                    long firings) {
        // Both factors are already saturated, and the product saturates again; a null slot or
        // candidate gives 0.
        return saturatingMultiply(
                unitsPerFiring(slot, candidate),
                slot == null || candidate == null ? 0L : chargedFirings(slot, candidate, firings));
    }

    /**
     * {@link #chargedUnits} 的精确版本，不饱和。
     */
    public static BigInteger chargedUnitsWide(@Nullable IPatternDetails.IInput slot,
                                              @Nullable GenericStack candidate,
                                              @Nullable BigInteger firings) {
        if (slot == null || candidate == null || firings == null) { return BigInteger.ZERO; }
        // Unlike chargedUnits, nothing is capped here. A non-positive multiplier or amount gives
        // zero through unitsPerFiringExact.
        return unitsPerFiringExact(slot, candidate)
                .multiply(selfRepaying(slot, candidate) ? BigInteger.ONE : firings);
    }

    /**
     * {@link #drainSlot} 的结果：未供足的 firing 数、首个有效候选项（{@code reported}）与各键实际扣除量（{@code funded}）。
     */
    public record Drain(long unfundedFirings, @Nullable GenericStack reported, Map<AEKey, Long> funded) {
        @Nullable
        public GenericStack reported() {
            return reported;
        }
    }

    /** Wide-domain drain truth; {@code unfundedFirings} and {@code funded} both use exact {@link BigInteger}. */
    public record WideDrain(BigInteger unfundedFirings, @Nullable GenericStack reported,
                            Map<AEKey, BigInteger> funded) {
        @Nullable
        public GenericStack reported() {
            return reported;
        }
    }

    /**
     * 按候选项顺序从精确量池中扣除槽所需原料；{@code unboundedSource} 命中的键视为无限供给，直接供足。
     */
    public static WideDrain drainSlotWide(Map<AEKey, BigInteger> pool,
                                          @Nullable IPatternDetails.IInput slot,
                                          @Nullable BigInteger firings,
                                          @Nullable Predicate<AEKey> unboundedSource) {
        // get reads absent or non-positive entries as zero; put writes into the caller's map, so
        // draining changes the pool in place.
        return drain(new Remaining() {
            @Override public BigInteger get(AEKey key) {
                BigInteger value = pool.get(key);
                return value == null || value.signum() <= 0 ? BigInteger.ZERO : value;
            }
            @Override public void put(AEKey key, BigInteger value) { pool.put(key, value); }
        }, slot, firings, unboundedSource);
    }

    /** {@link #drainSlotWide} 的 long 版本：量池与结果都截到 long 记账上限。 */
    public static Drain drainSlot(Map<AEKey, Long> pool, @Nullable IPatternDetails.IInput slot, long firings) {
        // Writes go through narrow, so every value stored back in the long pool is between 0 and
        // the long account ceiling.
        Remaining bridge = new Remaining() {
            @Override public BigInteger get(AEKey key) {
                Long value = pool.get(key);
                return value == null || value <= 0 ? BigInteger.ZERO : BigInteger.valueOf(value);
            }
            @Override public void put(AEKey key, BigInteger value) {
                pool.put(key, narrow(value));
            }
        };
        // The long version passes no unbounded predicate, so every key is drawn from the pool.
        WideDrain drained = drain(bridge, slot, BigInteger.valueOf(firings), null);
        Map<AEKey, Long> funded = null;
        // Funded keys are unique in the wide result, so each merge inserts one narrowed amount.
        for (Map.Entry<AEKey, BigInteger> entry : drained.funded().entrySet()) {
            funded = funded == null ? new LinkedHashMap<>() : funded;
            funded.merge(entry.getKey(), narrow(entry.getValue()), Math::addExact);
        }
        return new Drain(narrow(drained.unfundedFirings()), drained.reported(),
                funded == null ? Map.of() : funded);
    }

    private static WideDrain drain(Remaining pool, @Nullable IPatternDetails.IInput slot,
                                   @Nullable BigInteger firings, @Nullable Predicate<AEKey> unboundedSource) {
        // A null firing count becomes zero, which takes the early return below.
        BigInteger unfunded = firings == null ? BigInteger.ZERO : firings;
        GenericStack[] candidates = slot == null ? null : slot.getPossibleInputs();
        // The early return gives a null reported candidate even when valid candidates exist, and
        // clamps a negative firing count to zero.
        if (candidates == null || candidates.length == 0 || unfunded.signum() <= 0
                || slot.getMultiplier() <= 0) {
            return new WideDrain(unfunded.max(BigInteger.ZERO), null, Map.of());
        }
        // Set to the first valid candidate reached, even if that candidate funds nothing.
        GenericStack reported = null;
        Map<AEKey, BigInteger> funded = null;
        for (GenericStack candidate : candidates) {
            if (unfunded.signum() <= 0) {
                break;
            }
            if (!isValidCandidate(candidate)) {
                continue;
            }
            if (reported == null) {
                reported = candidate;
            }
            AEKey key = candidate.what();
            // An unbounded key funds every remaining firing at once; entries funded by earlier
            // candidates are kept, and the pool is not touched for this key.
            if (unboundedSource != null && unboundedSource.test(key)) {
                return new WideDrain(BigInteger.ZERO, reported, funded == null ? Map.of() : funded);
            }
            BigInteger unit = unitsPerFiringExact(slot, candidate);
            if (unit.signum() <= 0) {
                continue;
            }
            boolean selfRepays = selfRepaying(slot, candidate);
            BigInteger onHand = pool.get(key);
            // 自回收候选项只需供足一次 firing。
            BigInteger fundable = (selfRepays ? BigInteger.ONE : unfunded).min(unfunded).min(onHand.divide(unit));
            if (fundable.signum() <= 0) {
                continue;
            }
            BigInteger taken = unit.multiply(fundable);
            pool.put(key, onHand.subtract(taken));
            funded = funded == null ? new LinkedHashMap<>() : funded;
            funded.merge(key, taken, BigInteger::add);
            unfunded = unfunded.subtract(fundable);
            // One funded firing of a self-repaying candidate settles the whole request.
            if (selfRepays) {
                return new WideDrain(BigInteger.ZERO, reported, funded);
            }
        }
        // Leftover unfunded firings stay positive when no candidate could cover them.
        return new WideDrain(unfunded, reported, funded == null ? Map.of() : funded);
    }

    /**
     * A view over the pool that lets the single drain loop work on both BigInteger and Long maps.
     */
    private interface Remaining {
        BigInteger get(AEKey key);

        void put(AEKey key, BigInteger value);
    }

    /** 截到 [0, {@link WideCeilings#LONG_ACCOUNT}]；null 或非正得 0。 */
    private static long narrow(BigInteger exact) {
        // Example: -5 gives 0, and a value above LONG_ACCOUNT gives LONG_ACCOUNT.
        return exact == null || exact.signum() <= 0
                ? 0L : exact.min(WideCeilings.LONG_ACCOUNT).longValue();
    }

    /**
     * {@link #unitsPerFiring} 的精确口径。
     */
    public static BigInteger unitsPerFiringExact(@Nullable IPatternDetails.IInput slot,
                                                 @Nullable GenericStack candidate) {
        if (slot == null || !isValidCandidate(candidate)) {
            return BigInteger.ZERO;
        }
        return unitsPerFiringExact(slot.getMultiplier(), candidate.amount());
    }

    public static BigInteger unitsPerFiringExact(long multiplier, long amountPerFiring) {
        // Both factors are widened before multiplying, so the product is exact for any long
        // inputs.
        return multiplier <= 0 || amountPerFiring <= 0
                ? BigInteger.ZERO
                : BigInteger.valueOf(multiplier).multiply(BigInteger.valueOf(amountPerFiring));
    }

    /**
     * 槽中除 {@code excluded} 外是否还有当下可送出（{@code deliverable} &gt; 0）的有效候选项。
     *
     * @param excluded 要排除的键；为 null 时返回 false
     */
    public static boolean hasAlternative(@Nullable IPatternDetails.IInput slot, AEKey excluded,
                          ToLongFunction<AEKey> deliverable) {
        GenericStack[] candidates = slot == null ? null : slot.getPossibleInputs();
        // Candidates equal to excluded are skipped, and deliverable is called only for valid
        // remaining candidates.
        if (candidates == null || excluded == null) {
            return false;
        }
        for (GenericStack candidate : candidates) {
            if (!isValidCandidate(candidate) || excluded.equals(candidate.what())) {
                continue;
            }
            if (deliverable.applyAsLong(candidate.what()) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@code amounts} 中是否有与 {@code key} 同一 primary key 的条目。
     */
    public static boolean hasFamilyEntry(WideKeyCounter amounts,
                                         AEKey key) {
        // A linear scan over every key in amounts, comparing primary keys with equals and skipping
        // null entries.
        Object family = key.getPrimaryKey();
        for (AEKey candidate : amounts.keys()) {
            if (candidate != null && family.equals(candidate.getPrimaryKey())) { return true; }
        }
        return false;
    }

    /**
     * 饱和乘法 {@code amount * times}：任一输入非正得 0，溢出时封顶 Long.MAX_VALUE。
     */
    public static long saturatingMultiply(long amount, long times) {
        if (amount <= 0 || times <= 0) {
            return 0L;
        }
        // Division tests for overflow before multiplying. Example: times 2 and amount above
        // Long.MAX_VALUE / 2 gives Long.MAX_VALUE.
        return amount > Long.MAX_VALUE / times ? Long.MAX_VALUE : amount * times;
    }
}

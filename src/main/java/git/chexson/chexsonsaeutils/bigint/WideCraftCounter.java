/*
 * Counts crafts per pattern, keeping each count in a long map and moving it to an exact BigInteger
 * map when an update leaves the long range. An overflowed key also keeps a saturated
 * Long.MAX_VALUE or Long.MIN_VALUE placeholder in the long map, so keys(), size(), hasNegative()
 * and the long views still see it. Each key also gets a slot the first time it is stored, and the
 * slot array lets the ordered views list keys in first-insertion order. Zero counts are removed
 * from the long map but keep their slot.
 */
package git.chexson.chexsonsaeutils.bigint;

import appeng.api.crafting.IPatternDetails;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Pattern craft counter using a fast {@link Object2LongOpenHashMap} with an exact
 * {@link Object2ObjectOpenHashMap} overflow region for values outside {@code long}.
 */
public final class WideCraftCounter {
    private static final int MISSING_SLOT = -1;

    private final Object2LongOpenHashMap<IPatternDetails> fast;
    private @Nullable Object2ObjectOpenHashMap<IPatternDetails, BigInteger> overflow;

    private final Object2IntOpenHashMap<IPatternDetails> slots;
    /**
     * Holds slot-indexed keys in first-registration order. Only the first registeredCount cells
     * are used, and the array doubles when full.
     */
    private IPatternDetails[] registered = new IPatternDetails[16];
    private int registeredCount;

    public WideCraftCounter() {
        this.fast = new Object2LongOpenHashMap<>();
        this.slots = newSlots();
    }

    private static Object2IntOpenHashMap<IPatternDetails> newSlots() {
        Object2IntOpenHashMap<IPatternDetails> slots = new Object2IntOpenHashMap<>();
        slots.defaultReturnValue(MISSING_SLOT);
        return slots;
    }

    public void add(IPatternDetails key, long delta) {
        BigInteger existing = this.overflowOf(key);
        if (existing != null) {
            this.promote(key, existing.add(BigInteger.valueOf(delta)));
            return;
        }
        long current = this.fast.getLong(key);
        long updated = current + delta;
        // This is the same sign-overflow test as PlanAmount.add: it is negative only when current
        // and delta share a sign the sum lacks, e.g. Long.MAX_VALUE plus 1. In that case the exact
        // sum is stored as overflow.
        if (((current ^ updated) & (delta ^ updated)) < 0L) {
            this.promote(key, BigInteger.valueOf(current).add(BigInteger.valueOf(delta)));
            return;
        }
        this.writeNarrow(key, updated);
    }

    public void add(IPatternDetails key, PlanAmount delta) {
        if (delta.isFast()) {
            this.add(key, delta.fastValue());
            return;
        }
        BigInteger existing = this.overflowOf(key);
        // A key without overflow starts from its long count, which is zero for an absent key.
        BigInteger base = existing != null ? existing : BigInteger.valueOf(this.fast.getLong(key));
        this.promote(key, base.add(delta.exactValue()));
    }

    private void writeNarrow(IPatternDetails key, long value) {
        if (value == 0L) {
            this.fast.removeLong(key);
            return;
        }
        // The long map returns 0 for an absent key, and zero counts are never kept. So a previous
        // value of 0 means the key is new and may need a slot.
        if (this.fast.put(key, value) == 0L) {
            this.registerSlot(key);
        }
    }

    private void registerSlot(IPatternDetails key) {
        // Slots are never released, so a key removed at zero and added again keeps its first slot.
        if (this.slots.getInt(key) != MISSING_SLOT) {
            return;
        }
        int slot = this.registeredCount++;
        if (slot == this.registered.length) {
            this.registered = Arrays.copyOf(this.registered, this.registered.length << 1);
        }
        this.registered[slot] = key;
        this.slots.put(key, slot);
    }

    private void promote(IPatternDetails key, BigInteger value) {
        // A value of at most 63 bits fits a long. It drops any overflow entry and returns to the
        // long map, which removes the key if the value is zero.
        if (value.bitLength() <= Long.SIZE - 1) {
            if (this.overflow != null) {
                this.overflow.remove(key);
            }
            this.writeNarrow(key, value.longValueExact());
            return;
        }
        if (this.overflow == null) {
            this.overflow = new Object2ObjectOpenHashMap<>();
        }
        this.overflow.put(key, value);
        // The placeholder keeps the key's sign visible to hasNegative and its presence visible to
        // keys() and size().
        if (this.fast.put(key, value.signum() >= 0 ? Long.MAX_VALUE : Long.MIN_VALUE) == 0L) {
            this.registerSlot(key);
        }
    }

    public PlanAmount getAmount(IPatternDetails key) {
        BigInteger existing = this.overflowOf(key);
        return existing != null ? PlanAmount.of(existing) : PlanAmount.of(this.fast.getLong(key));
    }

    private @Nullable BigInteger overflowOf(IPatternDetails key) {
        return this.overflow == null ? null : this.overflow.get(key);
    }

    public boolean hasOverflow() {
        return this.overflow != null && !this.overflow.isEmpty();
    }

    public boolean hasNegative() {
        ObjectIterator<Object2LongMap.Entry<IPatternDetails>> iterator = this.fast.object2LongEntrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getLongValue() < 0L) {
                return true;
            }
        }
        return false;
    }

    public @Nullable String describeNegative() {
        // Scans in registration order and reports the long-map value, which for an overflowed
        // negative count is the Long.MIN_VALUE placeholder.
        for (int slot = 0; slot < this.registeredCount; slot++) {
            IPatternDetails details = this.registered[slot];
            long value = this.fast.getLong(details);
            if (value < 0L) {
                return String.valueOf(details == null ? "<null>" : details.getDefinition()) + " times=" + value;
            }
        }
        return null;
    }

    public Set<IPatternDetails> keys() {
        return Collections.unmodifiableSet(this.fast.keySet());
    }

    public List<IPatternDetails> keysInRegistrationOrder() {
        ArrayList<IPatternDetails> ordered = new ArrayList<>(this.registeredCount);
        for (int slot = 0; slot < this.registeredCount; slot++) {
            IPatternDetails key = this.registered[slot];
            // Registered keys whose count dropped to zero are skipped.
            if (this.fast.containsKey(key)) {
                ordered.add(key);
            }
        }
        return ordered;
    }

    public int registrationSlot(@Nullable IPatternDetails key) {
        return key == null ? MISSING_SLOT : this.slots.getInt(key);
    }

    /**
     * Overflowed keys appear here with their saturated placeholder, not their exact count.
     */
    public Map<IPatternDetails, Long> longView() {
        return Collections.unmodifiableMap(this.fast);
    }

    /**
     * Materialises a map whose insertion order equals registration order.
     */
    public Map<IPatternDetails, Long> orderedLongView() {
        LinkedHashMap<IPatternDetails, Long> ordered = new LinkedHashMap<>(Math.max(16, this.registeredCount * 2));
        for (int slot = 0; slot < this.registeredCount; slot++) {
            IPatternDetails key = this.registered[slot];
            if (this.fast.containsKey(key)) {
                ordered.put(key, this.fast.getLong(key));
            }
        }
        return ordered;
    }

    public int size() {
        return this.fast.size();
    }

    public PlanAmount total() {
        PlanAmount sum = PlanAmount.ZERO;
        // Uses exact amounts, so overflowed counts add their true values and the sum promotes as
        // needed.
        for (IPatternDetails key : this.keys()) {
            sum = sum.add(this.getAmount(key));
        }
        return sum;
    }
}

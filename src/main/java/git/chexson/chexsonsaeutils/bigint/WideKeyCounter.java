package git.chexson.chexsonsaeutils.bigint;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ObjLongConsumer;

import org.jetbrains.annotations.Nullable;

/**
 * Mutable key -> signed integer counter: the mutable counterpart of {@link WideLedgerSnapshot}.
 * The fast path is dense and primitive: keys intern to small int ids in a {@link KeyIndex},
 * counts live in a {@code long[]} with a presence bitmask. Values that do not fit in a
 * {@code long} promote to an exact {@link BigInteger} overflow table keyed by the same id;
 * reads/writes check that table first and demote back when an operation brings the value
 * within {@code long} range.
 */
public final class WideKeyCounter {

    /**
     * Counts distinct keys promoted to the BigInteger overflow table; only incremented while
     * graph diagnostics are active.
     */
    private static final AtomicLong OVERFLOW_KEYS = new AtomicLong();

    /** The intern index keyed by this counter. */
    private final KeyIndex index;

    /**
     * A cell counts only while its bit in present is set; presentCount always equals the number of
     * set bits. An absent id keeps a 0 cell, and a promoted id keeps its bit set with the cell
     * clamped to Long.MAX_VALUE or Long.MIN_VALUE.
     */
    private long[] amounts;
    private long[] present;
    private int presentCount;
    @Nullable
    private Int2ObjectOpenHashMap<BigInteger> overflow;

    public WideKeyCounter() {
        this(new KeyIndex(16));
    }

    /** Shares {@code index} with other counters so ids line up. */
    public WideKeyCounter(KeyIndex index) {
        this.index = index;
        // Leaves room for every id the shared index has already handed out, plus 16 spare. For
        // example, an index of 40 keys gives 56 cells and one mask word.
        int capacity = Math.max(16, index.size() + 16);
        this.amounts = new long[capacity];
        // Rounds up to whole 64-bit mask words: 16 cells need 1 word and 65 cells need 2.
        this.present = new long[(capacity + 63) >>> 6];
    }

    /** The id {@code key} is interned to. */
    public int idOf(AEKey key) {
        return index.idOf(key);
    }

    private void ensure(int id) {
        if (id < this.amounts.length) {
            return;
        }
        // Doubles the capacity, or jumps straight to id + 1 when the id is farther out. For
        // example, length 16 and id 40 give 41 cells.
        int capacity = Math.max(id + 1, this.amounts.length << 1);
        this.amounts = Arrays.copyOf(this.amounts, capacity);
        this.present = Arrays.copyOf(this.present, (capacity + 63) >>> 6);
    }

    private boolean isPresent(int id) {
        // The bounds check lets a shared index hand out ids beyond this counter's arrays. Those
        // ids read as absent without growing anything.
        return id < this.amounts.length && (this.present[id >>> 6] & (1L << (id & 63))) != 0L;
    }

    private void markPresent(int id) {
        // The guard keeps presentCount from counting the same id twice.
        if (!isPresent(id)) {
            this.present[id >>> 6] |= 1L << (id & 63);
            this.presentCount++;
        }
    }

    private void clearPresent(int id) {
        // The guard keeps presentCount from dropping below the number of set bits.
        if (isPresent(id)) {
            this.present[id >>> 6] &= ~(1L << (id & 63));
            this.presentCount--;
        }
    }

    /**
     * Adds {@code delta} to the entry for an interned {@code id}. The hot pass
     * looks its keys up once via {@link #idOf} and then drives this.
     */
    public void addById(int id, long delta) {
        ensure(id);
        // A promoted entry has to be summed from its BigInteger. Its fast cell only holds the
        // clamp, so adding to the cell would give a wrong total.
        if (this.overflow != null) {
            var existing = this.overflow.get(id);
            if (existing != null) {
                promoteById(id, existing.add(BigInteger.valueOf(delta)));
                return;
            }
        }
        long current = isPresent(id) ? this.amounts[id] : 0L;
        long updated = current + delta;
        // Signed overflow of the long sum: redo the addition exactly with BigInteger;
        // otherwise update in primitive fast mode.
        if ((((current ^ updated) & (delta ^ updated)) < 0L)) {
            promoteById(id, BigInteger.valueOf(current).add(BigInteger.valueOf(delta)));
            return;
        }
        // Reaching zero through addition drops the entry, so size() only counts nonzero totals
        // reached this way.
        if (updated == 0L) {
            this.amounts[id] = 0L;
            clearPresent(id);
        } else {
            this.amounts[id] = updated;
            markPresent(id);
        }
    }

    /** Fast-mode running total of {@code id} (0 when absent). Fast entries only. */
    public long getLongById(int id) {
        // For a promoted id this returns the clamped MAX_VALUE or MIN_VALUE, not the exact value.
        return isPresent(id) ? this.amounts[id] : 0L;
    }

    /** Whether {@code id} has an entry. */
    public boolean containsKeyById(int id) {
        return isPresent(id);
    }

    /** Sets the fast-mode entry for {@code id} (clearing any overflow). */
    public void setById(int id, long value) {
        ensure(id);
        if (this.overflow != null) {
            this.overflow.remove(id);
        }
        // Unlike addById, a value of 0 is stored and stays present.
        this.amounts[id] = value;
        markPresent(id);
    }

    /**
     * Removes {@code id} outright (presence/overflow). O(1); {@link #size()} reflects it.
     */
    public void removeById(int id) {
        // Ids past the current capacity were never stored, so there is nothing to clear.
        if (id >= this.amounts.length) {
            return;
        }
        this.amounts[id] = 0L;
        clearPresent(id);
        if (this.overflow != null) {
            this.overflow.remove(id);
        }
    }

    /**
     * Raw fast-array cell for {@code id} (0 when out of range). Unlike
     * {@link #getLongById} this does not check presence; use
     * {@link #overflowOfById(int)} for a promoted value.
     */
    public long rawFastById(int id) {
        return id < this.amounts.length ? this.amounts[id] : 0L;
    }

    /** The exact {@link BigInteger} overflow value for {@code id}, or {@code null} when the entry is fast-mode. */
    @Nullable
    public BigInteger overflowOfById(int id) {
        return this.overflow == null ? null : this.overflow.get(id);
    }

    /**
     * Sets the exact id-space amount: stores it in fast mode when it fits, in
     * the overflow map otherwise.
     */
    public void setExactById(int id, BigInteger value) {
        ensure(id);
        if (this.overflow != null) {
            this.overflow.remove(id);
        }
        // Values with bitLength 63 or less fit a long. For example, 2^63-1 and -2^63 both have
        // bitLength 63, while 2^63 has 64.
        if (value.bitLength() <= 63) {
            this.amounts[id] = value.longValueExact();
        } else {
            overflowTable().put(id, value);
            // The clamp keeps the sign and saturation visible to fast-path readers such as
            // getLongById, forEachPresent and hasAnyNegativeFast.
            this.amounts[id] = value.signum() >= 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
        markPresent(id);
    }

    private Int2ObjectOpenHashMap<BigInteger> overflowTable() {
        if (this.overflow == null) {
            this.overflow = new Int2ObjectOpenHashMap<>();
        }
        return this.overflow;
    }

    /**
     * Re-derives an entry from its magnitude: demotes to the primitive fast
     * path when the value fits (dropping the overflow entry, and the presence
     * when it is zero), promotes to the BigInteger overflow map otherwise. A
     * promoted entry stays present with its fast cell clamped to
     * {@code Long.MAX_VALUE} / {@code Long.MIN_VALUE} by sign.
     */
    private void promoteById(int id, BigInteger value) {
        ensure(id);
        if (value.bitLength() <= 63) {
            if (this.overflow != null) this.overflow.remove(id);
            long narrow = value.longValueExact();
            if (narrow == 0L) {
                this.amounts[id] = 0L;
                clearPresent(id);
            } else {
                this.amounts[id] = narrow;
                markPresent(id);
            }
            return;
        }
        // Only an id's first move into the table is counted, so re-promoting an entry that is
        // already wide does not count again. An entry that demotes and then promotes again is
        // counted a second time.
        if (this.overflow == null || !this.overflow.containsKey(id)) {
            recordOverflowKey();
        }
        overflowTable().put(id, value);
        this.amounts[id] = value.signum() >= 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
        markPresent(id);
    }

    private static void recordOverflowKey() {
        if (GraphDiagnostics.active()) {
            OVERFLOW_KEYS.incrementAndGet();
        }
    }

    /** Whether any present entry has a negative fast-array value. */
    public boolean hasAnyNegativeFast() {
        for (int id = 0; id < this.amounts.length; id++) {
            // A promoted negative entry holds Long.MIN_VALUE in its cell, so it is counted here as
            // negative.
            if (isPresent(id) && this.amounts[id] < 0L) {
                return true;
            }
        }
        return false;
    }

    /** Passes every present key with its fast-array value to {@code action}. */
    public void forEachPresent(ObjLongConsumer<AEKey> action) {
        for (int id = 0; id < this.amounts.length; id++) {
            if (isPresent(id)) {
                // A promoted entry is passed with its clamped cell value, not its exact amount.
                action.accept(this.index.keyOf(id), this.amounts[id]);
            }
        }
    }

    /** Like {@link #forEachPresent}, skipping {@code exceptId}. */
    public void forEachPresentExcept(int exceptId, ObjLongConsumer<AEKey> action) {
        for (int id = 0; id < this.amounts.length; id++) {
            if (id != exceptId && isPresent(id)) {
                action.accept(this.index.keyOf(id), this.amounts[id]);
            }
        }
    }

    /**
     * Cumulative number of keys that promoted to the BigInteger overflow map.
     * Diagnostic-gated, so it stays unchanged while diagnostics are inactive.
     */
    public static long overflowKeys() {
        return OVERFLOW_KEYS.get();
    }

    /** Accumulates {@code delta} onto {@code key}'s total. */
    public void add(AEKey key, long delta) {
        this.addById(this.index.idOf(key), delta);
    }

    /** Accumulates an exact {@code delta} onto {@code key}'s total, widening to overflow magnitude. */
    public void add(AEKey key, BigInteger delta) {
        // A zero delta returns before interning, so it never creates an entry or grows the index.
        if (delta.signum() == 0) {
            return;
        }
        int id = this.index.idOf(key);
        ensure(id);
        BigInteger existing = this.overflow == null ? null : this.overflow.get(id);
        BigInteger base = existing != null ? existing : BigInteger.valueOf(this.getLongById(id));
        // promoteById demotes the sum back to a fast cell when it fits, and drops the entry when
        // the sum is zero.
        promoteById(id, base.add(delta));
    }

    /** Accumulates a wrapped amount onto {@code key}'s total, fast- or wide-valued. */
    public void add(AEKey key, PlanAmount delta) {
        if (delta.isFast()) {
            this.add(key, delta.fastValue());
        } else {
            this.add(key, delta.wideValue());
        }
    }

    /** Decrements {@code key}'s total by {@code delta}. */
    public void subtract(AEKey key, long delta) {
        this.add(key, -delta);
    }

    /** Sets (overwrites) {@code key}'s total. */
    public void set(AEKey key, long value) {
        this.setById(this.index.idOf(key), value);
    }

    /** Fast-mode running total of {@code key}, or {@code 0} when absent. */
    public long getLong(AEKey key) {
        // lookup does not intern: a negative result means the key is unknown, so reads never add
        // keys to the shared index.
        int id = this.index.lookup(key);
        return id < 0 ? 0L : this.getLongById(id);
    }

    /** Exact {@link BigInteger} total of {@code key} (promoted or not), or ZERO when absent. */
    public BigInteger getExact(AEKey key) {
        int id = this.index.lookup(key);
        return id < 0 ? BigInteger.ZERO : this.getExactById(id);
    }

    /** The exact id-space amount for {@code id}: the overflow value when promoted, else the fast long. */
    public BigInteger getExactById(int id) {
        BigInteger existing = this.overflow == null ? null : this.overflow.get(id);
        return existing != null ? existing : BigInteger.valueOf(this.getLongById(id));
    }

    /** Amount carrier for {@code key}: wide when it is promoted, otherwise fast. */
    public PlanAmount getAmount(AEKey key) {
        int id = this.index.lookup(key);
        return id < 0 ? PlanAmount.ZERO : this.getAmountById(id);
    }

    /**
     * Amount carrier for an interned {@code id}: built from the overflow value when promoted,
     * otherwise from the fast long.
     */
    public PlanAmount getAmountById(int id) {
        BigInteger existing = this.overflow == null ? null : this.overflow.get(id);
        return existing != null ? PlanAmount.of(existing) : PlanAmount.of(this.getLongById(id));
    }

    /** Amount carrier for {@code key} only when present; {@code null} otherwise. */
    @Nullable
    public PlanAmount getIfPresent(AEKey key) {
        int id = this.index.lookup(key);
        // A present zero entry (made by set with 0) yields a ZERO carrier, while an absent key
        // yields null.
        return id < 0 || !isPresent(id) ? null : this.getAmountById(id);
    }

    /** Sets {@code key}'s total to an exact {@link BigInteger}, kept in fast mode when it fits a long. */
    public void setExact(AEKey key, BigInteger value) {
        this.setExactById(this.index.idOf(key), value);
    }

    /** Whether {@code key} has an entry. */
    public boolean containsKey(AEKey key) {
        int id = this.index.lookup(key);
        return id >= 0 && isPresent(id);
    }

    /** Removes {@code key} (fast and overflow), like clearing its presence and total. */
    public void remove(AEKey key) {
        int id = this.index.lookup(key);
        if (id >= 0) {
            this.removeById(id);
        }
    }

    /** Empties the counter (fast and overflow); capacity is retained. */
    public void clear() {
        Arrays.fill(this.amounts, 0L);
        Arrays.fill(this.present, 0L);
        this.presentCount = 0;
        if (this.overflow != null) {
            this.overflow.clear();
        }
    }

    /** Adds every entry of {@code other} into this counter (exact magnitude accumulation). */
    public void putAll(WideKeyCounter other) {
        for (AEKey key : other.keys()) {
            // getExact carries promoted magnitudes across without clamping. Zero entries are
            // skipped by the BigInteger add.
            this.add(key, other.getExact(key));
        }
    }

    /** Number of keys with an entry. */
    public int size() {
        return this.presentCount;
    }

    /** Whether this counter has no entries. */
    public boolean isEmpty() {
        return this.presentCount == 0;
    }

    /** Whether any entry is promoted to the BigInteger overflow (value beyond {@code long} range). */
    public boolean hasOverflow() {
        return this.overflow != null && !this.overflow.isEmpty();
    }

    /** Keys with an entry, for iteration. */
    public Iterable<AEKey> keys() {
        return () -> new Iterator<AEKey>() {
            // Holds the id of the next present entry, found ahead of time; -1 means the iteration
            // is exhausted.
            private int next = advance(0);

            private int advance(int from) {
                for (int id = from; id < WideKeyCounter.this.amounts.length; id++) {
                    if (isPresent(id)) {
                        return id;
                    }
                }
                return -1;
            }

            @Override
            public boolean hasNext() {
                return this.next >= 0;
            }

            @Override
            public AEKey next() {
                if (this.next < 0) {
                    throw new NoSuchElementException();
                }
                AEKey key = WideKeyCounter.this.index.keyOf(this.next);
                this.next = advance(this.next + 1);
                return key;
            }
        };
    }

    /** Arbitrary-precision sum of all entries (promoted or not). */
    public PlanAmount total() {
        PlanAmount sum = PlanAmount.ZERO;
        for (int id = 0; id < this.amounts.length; id++) {
            if (isPresent(id)) {
                // getAmountById uses the exact overflow value, so promoted entries add their true
                // magnitude, not the clamp.
                sum = sum.add(getAmountById(id));
            }
        }
        return sum;
    }

    public WideKeyCounter copy() {
        // Shares the index so both counters map keys to the same ids; restore then replaces the
        // fresh arrays.
        WideKeyCounter copy = new WideKeyCounter(this.index);
        copy.restore(this);
        return copy;
    }

    public void restore(WideKeyCounter snapshot) {
        // Arrays and the overflow map are copied so later changes to either counter stay separate.
        // The BigInteger values are immutable, so they are shared. The capacity is taken from the
        // snapshot.
        this.amounts = snapshot.amounts.clone();
        this.present = snapshot.present.clone();
        this.presentCount = snapshot.presentCount;
        this.overflow = snapshot.overflow == null ? null : new Int2ObjectOpenHashMap<>(snapshot.overflow);
    }
}

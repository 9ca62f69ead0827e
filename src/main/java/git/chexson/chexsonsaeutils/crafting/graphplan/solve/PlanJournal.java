/*
 * Records every change the planner makes to its key counters, pattern craft counts, ring-state
 * sets and byte account, so the solver can roll back to an earlier mark. Each row is spread over
 * parallel columns (kind with flag bits, key id, object ref, long delta). Old values that do not
 * fit a long go onto separate double and object stacks, and undo pops those in reverse order. Each
 * mutator records the old value first and then applies the change; undoTo walks rows backwards and
 * restores them. Columns are borrowed from a per-thread Arena and either grow in place or, in
 * paged mode, spill full pages to JournalPageStorage, which undo reloads at page boundaries.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.ByteAccount;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftCounter;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideMath;
import git.chexson.chexsonsaeutils.config.PlanningServerConfig;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphCompiler;
import git.chexson.chexsonsaeutils.crafting.memory.HeapPressure;
import git.chexson.chexsonsaeutils.crafting.recursive.RingId;

import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/// 规划撤销日志，使用 SoA 列记录每次计数器、字节账本和环状态集合的变更。
/// 热路径避免装箱；超 long 的值降级到追加对象列。
public final class PlanJournal {
    /**
     * Kinds 0 to 6 are also indices into counters, so a counter row's kind is its ledger number;
     * every kind is below 64, which leaves bits 6 and 7 free for the flags.
     */
    static final int UNMODIFIED = 0;
    static final int WORKING = 1;
    static final int USED = 2;
    static final int EMITTED = 3;
    static final int MISSING = 4;
    static final int RING_EXTRACTIONS = 5;
    static final int RECURSIVE_INTERNAL = 6;
    static final int CRAFTS = 7;
    static final int CRAFTS_WIDE = 14;
    static final int RING_FAILED = 8;
    static final int RING_SEED_REPAID = 13;
    static final int RING_STARTED = 15;
    static final int BYTE_STACK = 9;        // 紧凑 long 乘积负载 + 旧 ae2Bytes
    static final int BYTE_STACK_WIDE = 10;  // 旧 ae2Bytes + BigInteger 乘积负载
    static final int BYTE_PLAIN = 11;       // 旧 ae2Bytes + 旧 plainBytes 负载
    /**
     * A DELTA_FLAG row keeps the added amount in deltas, and a FAST_OLD_FLAG row keeps the
     * previous long value there; for example WORKING | FAST_OLD_FLAG is 129, and 129 & LEDGER_MASK
     * gives back ledger 1.
     */
    static final int DELTA_FLAG = 1 << 6;
    static final int FAST_OLD_FLAG = 1 << 7;
    static final int LEDGER_MASK = (1 << 6) - 1;

    private final WideKeyCounter[] counters;
    private final WideCraftCounter crafts;
    private final Set<RingId> failedRingMacros;
    private final Set<RingId> repaidRingSeeds;
    private final Set<RingId> startedRings;
    private final ByteAccount byteAccount;
    private final Arena arena;
    /**
     * Total rows ever appended, spilled ones included; marks are values of this count even after
     * release.
     */
    private int size;
    /**
     * Journal row number of resident slot 0; it stays 0 until a page is spilled or migrated, and
     * undo compares size with it to know when to reload a page.
     */
    private int pageBase;
    /**
     * Stays null until the first spill or migration; release closes it.
     */
    private JournalPageStorage pages;
    private boolean released;

    /**
     * Owns reusable column arrays. A journal borrows them and writes back any array it replaces,
     * so the next journal starts at the larger size; pageEntries 0 means unpaged growth, otherwise
     * the fixed page size.
     */
    public static final class Arena {
        private static final ThreadLocal<SoftReference<Arena>> PER_THREAD = new ThreadLocal<>();

        public static Arena forCurrentThread() {
            if (PlanningServerConfig.lowMemory()) {
                return new Arena(PlanningServerConfig.journalPageEntries());
            }
            var pressure = HeapPressure.configured();
            var sample = pressure.sample();
            int autoPageEntries = PlanningServerConfig.journalPageEntries();
            // If the heap sample needs a spill for an estimate scaled by the configured page size,
            // the cached arena and the graph compiler cache are dropped, and a fresh paged arena
            // of at most 1024 rows is returned (a configured 4096 becomes 1024).
            if (sample.needsSpill(autoPageEntries * 40L)) {
                PER_THREAD.remove();
                GraphCompiler.releaseCache();
                logAutomaticSpill(sample, 0, Math.min(autoPageEntries, 1024));
                return new Arena(Math.min(autoPageEntries, 1024));
            }
            var reference = PER_THREAD.get();
            var arena = reference == null ? null : reference.get();
            // Only an unpaged cached arena is reused; a cleared soft reference, or an arena left
            // paged by an earlier migration, is replaced with a new unpaged one.
            if (arena == null || arena.pageEntries != 0) {
                arena = new Arena();
                PER_THREAD.set(new SoftReference<>(arena));
            }
            // Refreshed on every call so a reused arena follows the current configuration.
            arena.heapPressure = pressure;
            arena.automaticPageEntries = autoPageEntries;
            return arena;
        }

        private int pageEntries;
        /**
         * Page size a journal on this arena switches to if heap pressure forces migration while it
         * is unpaged.
         */
        private int automaticPageEntries;
        private HeapPressure heapPressure = HeapPressure.NONE;
        public Arena() { this(0); }

        public Arena(int pageEntries) {
            // Accepts 0 or a power of two of at least 16: 16 and 1024 pass, while 8 and 24 throw.
            if (pageEntries != 0 && (pageEntries < 16 || Integer.bitCount(pageEntries) != 1)) {
                throw new IllegalArgumentException("Journal page entries must be a power of two >= 16");
            }
            this.pageEntries = pageEntries;
            // Every kind pushes at most one double and one object, so rare stacks sized to one
            // page cannot overflow within that page.
            if (pageEntries != 0) {
                kinds = new int[pageEntries];
                keyIds = new int[pageEntries];
                refs = new Object[pageEntries];
                deltas = new long[pageEntries];
                doubleOlds = new double[pageEntries];
                objOlds = new Object[pageEntries];
            }
        }

        Arena(int pageEntries, int automaticPageEntries, HeapPressure heapPressure) {
            this(pageEntries);
            if (automaticPageEntries < 16 || Integer.bitCount(automaticPageEntries) != 1) {
                throw new IllegalArgumentException("Automatic journal page entries must be a power of two >= 16");
            }
            this.automaticPageEntries = automaticPageEntries;
            this.heapPressure = Objects.requireNonNull(heapPressure);
        }

        /**
         * Starting sizes for unpaged mode; grow doubles the four row columns, while pushDouble and
         * pushObj double their own stacks.
         */
        private int[] kinds = new int[1024];
        private int[] keyIds = new int[1024];
        private Object[] refs = new Object[1024];
        private long[] deltas = new long[1024];
        private double[] doubleOlds = new double[512];
        private Object[] objOlds = new Object[256];
        /**
         * Prefixes of refs and objOlds that may still hold references; constructor, migration and
         * release clear only these prefixes instead of whole arrays.
         */
        private int refsHighWater;
        private int objHighWater;
    }

    /**
     * Appends left before the next heap sample.
     */
    private int pressureCheckCountdown = 1024;
    private int[] kinds;
    private int[] keyIds;
    private Object[] refs;
    private long[] deltas;
    /**
     * Top of the double stack for the resident page; rows needing no double do not advance it.
     */
    private int doubleTop;
    private double[] doubleOlds;
    private int objTop;
    private Object[] objOlds;

    /// 创建规划撤销日志，复用 Arena 的列并清理其中残留的引用。
    PlanJournal(WideKeyCounter[] counters, WideCraftCounter crafts,
                Set<RingId> failedRingMacros, Set<RingId> repaidRingSeeds, Set<RingId> startedRings,
                ByteAccount byteAccount, Arena arena) {
        this.counters = counters;
        this.crafts = crafts;
        this.failedRingMacros = failedRingMacros;
        this.repaidRingSeeds = repaidRingSeeds;
        this.startedRings = startedRings;
        this.byteAccount = byteAccount;
        this.arena = arena;
        this.kinds = arena.kinds;
        this.keyIds = arena.keyIds;
        this.refs = arena.refs;
        this.deltas = arena.deltas;
        this.doubleOlds = arena.doubleOlds;
        this.objOlds = arena.objOlds;
        // Drops references left in the shared arrays by the previous journal on this arena, so
        // they are not kept alive.
        Arrays.fill(refs, 0, Math.min(arena.refsHighWater, refs.length), null);
        Arrays.fill(objOlds, 0, Math.min(arena.objHighWater, objOlds.length), null);
        arena.refsHighWater = 0;
        arena.objHighWater = 0;
    }

    /// 返回当前变更标记。
    int mark() { return size; }

    /// 撤销到指定标记，按逆序恢复每条变更捕获的旧值。
    void undoTo(int mark) {
        // A mark must come from mark() on this journal and be no later than the current size;
        // release makes any undo an error.
        if (released) throw new IllegalStateException("Planning rollback has already been released");
        if (mark < 0 || mark > size) throw new IllegalArgumentException("Invalid journal mark: " + mark);
        while (size > mark) {
            // The resident page is exhausted, so the previous page is loaded back from storage
            // with its own rare stack tops, and pageBase steps back one page.
            if (size == pageBase) {
                var tops = pages.pop(kinds, keyIds, refs, deltas, doubleOlds, objOlds);
                pageBase -= kinds.length;
                doubleTop = tops.doubles();
                objTop = tops.values();
                arena.refsHighWater = kinds.length;
                arena.objHighWater = objTop;
            }
            int i = --size - pageBase;
            int kind = kinds[i];
            var key = refs[i];
            // The slot is cleared as each row is undone so the arena keeps no reference to the
            // undone row's key.
            refs[i] = null;
            if ((kind & DELTA_FLAG) != 0) {
                // Subtracting the recorded delta reverses the add; Long.MIN_VALUE never reaches
                // this path because counterAddDelta sends it to the exact path.
                counters[kind & LEDGER_MASK].addById(keyIds[i], -deltas[i]);
                continue;
            }
            if ((kind & FAST_OLD_FLAG) != 0) {
                counters[kind & LEDGER_MASK].setById(keyIds[i], deltas[i]);
                continue;
            }
            switch (kind) {
                // A counter row without flags always has exactly one object pushed: the previous
                // BigInteger, or null if the key was absent.
                case UNMODIFIED, WORKING, USED, EMITTED, MISSING, RING_EXTRACTIONS,
                     RECURSIVE_INTERNAL -> undoCounter(kind, keyIds[i], popObj());
                case CRAFTS -> crafts.add((IPatternDetails) key, -deltas[i]);
                case CRAFTS_WIDE -> crafts.add((IPatternDetails) key,
                        PlanAmount.of(((BigInteger) popObj()).negate()));
                case RING_FAILED -> failedRingMacros.remove((RingId) key);
                case RING_SEED_REPAID -> repaidRingSeeds.remove((RingId) key);
                case RING_STARTED -> startedRings.remove((RingId) key);
                // The double restores the prior ae2Bytes total, and the compact product is
                // subtracted from its bucket.
                case BYTE_STACK -> {
                    double oldBytes = popDouble();
                    byteAccount.setAe2Bytes(oldBytes);
                    byteAccount.addBucket(((AEKey) key).getAmountPerByte(), -deltas[i]);
                }
                case BYTE_STACK_WIDE -> {
                    // The object is popped before the double because the mutators push the double
                    // first.
                    BigInteger oldExact = (BigInteger) popObj();
                    double oldBytes = popDouble();
                    byteAccount.setAe2Bytes(oldBytes);
                    byteAccount.addBucketWide(((AEKey) key).getAmountPerByte(), oldExact.negate());
                }
                case BYTE_PLAIN -> {
                    Object oldPlain = popObj();
                    byteAccount.restorePlainBytes((BigDecimal) oldPlain);
                    byteAccount.setAe2Bytes(popDouble());
                }
                default -> throw new IllegalStateException("unknown journal entry kind " + kind);
            }
        }
    }

    /**
     * A null old value means the key did not exist before the change, so it is removed rather than
     * set to zero.
     */
    private void undoCounter(int ledger, int keyId, @Nullable Object oldValue) {
        WideKeyCounter counter = counters[ledger];
        if (oldValue == null) counter.removeById(keyId);
        else counter.setExactById(keyId, (BigInteger) oldValue);
    }

    /// 弹出最近的对象旧值并清空该槽位。
    private Object popObj() {
        var value = objOlds[--objTop];
        objOlds[objTop] = null;
        return value;
    }

    /// 弹出最近的 double 旧值。
    private double popDouble() { return doubleOlds[--doubleTop]; }

    /// 写入一个可追加变更，并把变更类型与对象引用一起记录下来。
    private void append(int kind, @Nullable Object ref, long delta) {
        // Released journals still count rows, so marks taken after release stay increasing.
        if (size == Integer.MAX_VALUE) throw new PlanningOverflowException("planning journal exceeded 2^31 entries");
        if (released) { size++; return; }
        checkAppendPressure(kind);
        int index = size - pageBase;
        if (index == kinds.length) {
            if (arena.pageEntries != 0) {
                spillPage();
                index = 0;
            } else {
                // Unpaged mode doubles the columns instead of spilling.
                grow();
            }
        }
        kinds[index] = kind;
        refs[index] = ref;
        deltas[index] = delta;
        size++;
        // Only this method stores non-null refs, so the high-water mark is tracked here and not in
        // appendKey.
        if (index >= arena.refsHighWater) arena.refsHighWater = index + 1;
    }

    private void appendKey(int kind, int keyId, long delta) {
        if (size == Integer.MAX_VALUE) throw new PlanningOverflowException("planning journal exceeded 2^31 entries");
        if (released) { size++; return; }
        checkAppendPressure(kind);
        int index = size - pageBase;
        if (index == kinds.length) {
            if (arena.pageEntries != 0) {
                spillPage();
                index = 0;
            } else {
                grow();
            }
        }
        kinds[index] = kind;
        keyIds[index] = keyId;
        // Overwrites any ref left by an earlier row in this slot, so key-id rows need no
        // high-water tracking.
        refs[index] = null;
        deltas[index] = delta;
        size++;
    }

    void checkMemoryPressure() {
        // Only unpaged journals with heap monitoring can migrate; paged or released ones skip the
        // check.
        if (!released && arena.pageEntries == 0 && arena.heapPressure != HeapPressure.NONE) maybeMigrate(0L);
    }

    private void checkAppendPressure(int kind) {
        if (arena.pageEntries != 0 || arena.heapPressure == HeapPressure.NONE) return;
        long allocation = 0L;
        // Estimates the bytes of any column growth the next append would trigger; any nonzero
        // estimate forces an immediate heap sample.
        if (size == kinds.length) allocation += kinds.length * 48L;
        if (needsObject(kind) && objTop == objOlds.length) allocation += objOlds.length * 16L;
        if (needsDouble(kind) && doubleTop == doubleOlds.length) allocation += doubleOlds.length * 16L;
        // Otherwise the heap is sampled only once every 1024 appends.
        if (--pressureCheckCountdown <= 0 || allocation > 0L) {
            pressureCheckCountdown = 1024;
            maybeMigrate(allocation);
        }
    }

    private void maybeMigrate(long allocationBytes) {
        var sample = arena.heapPressure.sample();
        // The page size cannot exceed the current columns: an automatic size of 4096 with 2048-row
        // columns gives 2048-row pages.
        int capacity = Math.min(arena.automaticPageEntries, kinds.length);
        long migrationBytes = capacity * 40L + 128 * 1024L;
        if (!sample.needsSpill(Math.max(allocationBytes, migrationBytes))) return;
        GraphCompiler.releaseCache();
        migrateToPages(capacity);
        // The log line reports how many rows of history existed when the switch happened.
        logAutomaticSpill(sample, size, capacity);
    }

    private static void logAutomaticSpill(HeapPressure.Sample sample, int history, int pageEntries) {
        LogUtils.getLogger().warn(
                "图求解自动暂存：可用堆={} MiB，预留={} MiB，历史={} 条，驻留页={} 条",
                sample.availableBytes() / (1024L * 1024L), sample.reserveBytes() / (1024L * 1024L),
                history, pageEntries);
    }

    private void migrateToPages(int capacity) {
        int[] nextKinds = new int[capacity];
        int[] nextKeyIds = new int[capacity];
        var nextRefs = new Object[capacity];
        var nextValues = new Object[capacity];
        long[] nextDeltas = new long[capacity];
        double[] nextDoubles = new double[capacity];
        // Only whole pages are pushed to storage; with 2500 rows and 1024-row pages, rows 0 to
        // 2047 go to two pages and 452 rows stay resident.
        int completeRows = size - size % capacity;
        int doubleOffset = 0;
        int valueOffset = 0;
        if (completeRows > 0) pages = JournalPageStorage.open();
        for (int row = 0; row < completeRows; row += capacity) {
            int doubleStart = doubleOffset;
            int valueStart = valueOffset;
            // Counting rare values per page tells where each page's slice of the double and object
            // stacks ends, because the stacks advance only for kinds that need them.
            for (int i = row; i < row + capacity; i++) {
                int kind = kinds[i];
                if (needsDouble(kind)) doubleOffset++;
                if (needsObject(kind)) valueOffset++;
            }
            pages.pushRange(kinds, keyIds, refs, deltas, doubleOlds, objOlds, new JournalPageStorage.Slice(
                    row, capacity, doubleStart, doubleOffset - doubleStart, valueStart, valueOffset - valueStart));
            Arrays.fill(refs, row, row + capacity, null);
            Arrays.fill(objOlds, valueStart, valueOffset, null);
        }
        int tail = size - completeRows;
        int nextDoubleTop = doubleTop - doubleOffset;
        int nextObjTop = objTop - valueOffset;
        // The rare values left must fit within the resident tail, since each row adds at most one
        // of each.
        if (nextDoubleTop < 0 || nextDoubleTop > tail || nextObjTop < 0 || nextObjTop > tail) {
            throw new IllegalStateException("Journal rare column offsets do not match the active tail");
        }
        System.arraycopy(kinds, completeRows, nextKinds, 0, tail);
        System.arraycopy(keyIds, completeRows, nextKeyIds, 0, tail);
        System.arraycopy(refs, completeRows, nextRefs, 0, tail);
        System.arraycopy(deltas, completeRows, nextDeltas, 0, tail);
        System.arraycopy(doubleOlds, doubleOffset, nextDoubles, 0, nextDoubleTop);
        System.arraycopy(objOlds, valueOffset, nextValues, 0, nextObjTop);
        // Clears the old arrays' references before the journal and arena switch to the new ones.
        Arrays.fill(refs, 0, Math.min(arena.refsHighWater, refs.length), null);
        Arrays.fill(objOlds, 0, Math.min(arena.objHighWater, objOlds.length), null);
        kinds = nextKinds; arena.kinds = nextKinds;
        keyIds = nextKeyIds; arena.keyIds = nextKeyIds;
        refs = nextRefs; arena.refs = nextRefs;
        deltas = nextDeltas; arena.deltas = nextDeltas;
        doubleOlds = nextDoubles; arena.doubleOlds = nextDoubles;
        objOlds = nextValues; arena.objOlds = nextValues;
        doubleTop = nextDoubleTop; objTop = nextObjTop;
        pageBase = completeRows;
        arena.refsHighWater = tail;
        arena.objHighWater = objTop;
        // From here appends spill instead of growing, and forCurrentThread no longer reuses this
        // arena.
        arena.pageEntries = capacity;
    }

    /**
     * needsDouble and needsObject must match exactly what the mutators push, because migration
     * uses them to split the rare stacks at page boundaries.
     */
    private static boolean needsDouble(int kind) {
        return kind == BYTE_STACK || kind == BYTE_STACK_WIDE || kind == BYTE_PLAIN;
    }

    private static boolean needsObject(int kind) {
        return (kind & (DELTA_FLAG | FAST_OLD_FLAG)) == 0
                && (kind <= RECURSIVE_INTERNAL || kind == CRAFTS_WIDE
                || kind == BYTE_STACK_WIDE || kind == BYTE_PLAIN);
    }

    /**
     * Called when the resident page is full; the page and both rare stacks go to storage, and the
     * same arrays are reused for the next page.
     */
    private void spillPage() {
        if (pages == null) pages = JournalPageStorage.open();
        pages.push(kinds, keyIds, refs, deltas, doubleOlds, doubleTop, objOlds, objTop);
        Arrays.fill(refs, null);
        Arrays.fill(objOlds, 0, objTop, null);
        pageBase += kinds.length;
        doubleTop = 0;
        objTop = 0;
        arena.refsHighWater = 0;
        arena.objHighWater = 0;
    }

    /// 放弃撤销历史：清空 Arena 中残留的引用、关闭分页存储并释放本日志的各列；
    /// 之后的追加只累计条数，不再记录旧值。
    void releaseRollback() {
        // Calling it a second time does nothing.
        if (released) return;
        released = true;
        Arrays.fill(refs, 0, Math.min(arena.refsHighWater, refs.length), null);
        Arrays.fill(objOlds, 0, Math.min(arena.objHighWater, objOlds.length), null);
        arena.refsHighWater = 0;
        arena.objHighWater = 0;
        if (pages != null) { pages.close(); pages = null; }
        // The journal gets empty columns while the arena keeps its arrays for later reuse; later
        // pushes are no-ops and appends only count rows.
        kinds = new int[0];
        keyIds = new int[0];
        refs = new Object[0];
        deltas = new long[0];
        doubleOlds = new double[0];
        objOlds = new Object[0];
    }

    int residentCapacity() { return kinds.length; }
    int spilledPages() { return pages == null ? 0 : pages.pageCount(); }
    Path spillPath() { return pages == null ? null : pages.path(); }

    /**
     * Columns of 2^30 rows would double to a negative int, which raises the overflow error instead
     * of allocating.
     */
    private void grow() {
        int capacity = kinds.length << 1;
        if (capacity < 0) throw new PlanningOverflowException("planning journal exceeded 2^31 entries");
        kinds = Arrays.copyOf(kinds, capacity);
        keyIds = Arrays.copyOf(keyIds, capacity);
        refs = Arrays.copyOf(refs, capacity);
        deltas = Arrays.copyOf(deltas, capacity);
        arena.kinds = kinds; arena.keyIds = keyIds;
        arena.refs = refs; arena.deltas = deltas;
    }

    /// 把对象旧值压入尾部并按需扩容，同步 Arena 的列引用和高水位。
    private void pushObj(@Nullable Object value) {
        // After release no old values are kept, so nothing is pushed.
        if (released) return;
        if (objTop == objOlds.length) { objOlds = Arrays.copyOf(objOlds, objOlds.length << 1); arena.objOlds = objOlds; }
        objOlds[objTop++] = value;
        if (objTop > arena.objHighWater) arena.objHighWater = objTop;
    }

    /// 把双精度旧值压入尾部并按需扩容，同步 Arena 的列引用。
    private void pushDouble(double value) {
        if (released) return;
        if (doubleTop == doubleOlds.length) { doubleOlds = Arrays.copyOf(doubleOlds, doubleOlds.length << 1); arena.doubleOlds = doubleOlds; }
        doubleOlds[doubleTop++] = value;
    }

    /// 写入一个计数变更，并保存变更前的旧值。
    void counterSet(int ledger, int keyId, long value) {
        var counter = counters[ledger];
        var oldExact = counter.overflowOfById(keyId);
        if (oldExact != null) {
            appendKey(ledger, keyId, 0L);
            pushObj(oldExact);
        } else if (counter.containsKeyById(keyId)) {
            appendKey(ledger | FAST_OLD_FLAG, keyId, counter.rawFastById(keyId));
        } else {
            appendKey(ledger, keyId, 0L);
            pushObj(null);
        }
        counter.setById(keyId, value);
    }

    void counterSetExact(int ledger, int keyId, PlanAmount value) {
        // Fast amounts go through counterSet so they use the compact old-value forms.
        if (value.isFast()) {
            counterSet(ledger, keyId, value.fastValue());
            return;
        }
        var counter = counters[ledger];
        var oldExact = counter.overflowOfById(keyId);
        if (oldExact != null) {
            appendKey(ledger, keyId, 0L);
            pushObj(oldExact);
        } else if (counter.containsKeyById(keyId)) {
            appendKey(ledger | FAST_OLD_FLAG, keyId, counter.rawFastById(keyId));
        } else {
            appendKey(ledger, keyId, 0L);
            pushObj(null);
        }
        counter.setExactById(keyId, value.exactValue());
    }

    /// Long.MIN_VALUE 无法取反撤销，改走精确路径；其余 delta 记为无引用的快速记录。
    void counterAddDelta(int ledger, int keyId, long delta) {
        // Long.MIN_VALUE is its own negation, so undo could not reverse it by subtracting.
        if (delta == Long.MIN_VALUE) {
            counterAddExact(ledger, keyId, PlanAmount.of(delta));
            return;
        }
        appendKey(ledger | DELTA_FLAG, keyId, delta);
        // The row is written before the change, so a row-limit overflow leaves the counter
        // unchanged.
        counters[ledger].addById(keyId, delta);
    }

    void counterAddDelta(int ledger, int keyId, PlanAmount delta) {
        if (delta.isFast()) {
            counterAddDelta(ledger, keyId, delta.fastValue());
            return;
        }
        counterAddExact(ledger, keyId, delta);
    }

    private void counterAddExact(int ledger, int keyId, PlanAmount delta) {
        // Computes the new total exactly; the old value is journaled by counterSetExact, so undo
        // restores it even after the zero-removal below.
        var updated = counters[ledger].getAmountById(keyId).add(delta);
        counterSetExact(ledger, keyId, updated);
        if (updated.signum() == 0) counters[ledger].removeById(keyId);
    }

    void stackBytes(AEKey key, long amount, PlanAmount multiplier) {
        // Always written as a wide row whose object holds the exact product; ae2Bytes gets a
        // double approximation of the same amount.
        var exactBytes = WideMath.mul(amount, multiplier);
        append(BYTE_STACK_WIDE, key, 0L);
        pushDouble(byteAccount.ae2Bytes());
        pushObj(exactBytes.exactValue());
        byteAccount.addAe2Bytes(amount * multiplier.exactValue().doubleValue()
                / key.getType().getAmountPerByte() * 8);
        // 元素*乘数的完整乘积一次性记入同一个按 amountPerByte 分组的桶。
        byteAccount.addBucketWide(key.getAmountPerByte(), exactBytes.exactValue());
    }

    /// 合并一个样板调用次数，并记录本次增加的次数。
    void craftsMerge(IPatternDetails details, long times) {
        // The added count is kept in deltas, and undo adds its negation.
        append(CRAFTS, details, times);
        crafts.add(details, times);
    }

    void craftsMerge(IPatternDetails details, PlanAmount times) {
        if (times.isFast()) { craftsMerge(details, times.fastValue()); return; }
        append(CRAFTS_WIDE, details, 0L);
        pushObj(times.exactValue());
        crafts.add(details, times);
    }

    /// 记录环宏失败，撤销时将其移除。
    void ringFailed(RingId ringId) {
        append(RING_FAILED, ringId, 0L);
        failedRingMacros.add(ringId);
    }

    /// 记录环种子已经回补，撤销时将其移除。
    void ringSeedRepaid(RingId ringId) {
        append(RING_SEED_REPAID, ringId, 0L);
        repaidRingSeeds.add(ringId);
    }

    /// 记录环已经开始展开；已记录过的环不再重复追加。
    void ringStarted(RingId ringId) {
        // Skipping rings already started means undo never removes a ring that was started before
        // the mark.
        if (startedRings.contains(ringId)) return;
        append(RING_STARTED, ringId, 0L);
        startedRings.add(ringId);
    }

    void stackBytes(AEKey key, long amount, long multiplier) {
        double oldBytes = byteAccount.ae2Bytes();
        long exactBytes = amount * multiplier;
        // Division detects the wraparound: amount 2^62 times 4 wraps to 0, and 0 / 4 differs from
        // amount; Long.MIN_VALUE times -1 wraps back to itself and passes the division test, so it
        // is checked separately.
        if (multiplier != 0L
                && (exactBytes / multiplier != amount || amount == Long.MIN_VALUE && multiplier == -1L)) {
            // Normalize overflow into one rare exact-stack record instead of storing
            // an overflowed compact long delta that could not be rolled back.
            var exact = BigInteger.valueOf(amount).multiply(BigInteger.valueOf(multiplier));
            append(BYTE_STACK_WIDE, key, 0L);
            pushDouble(oldBytes);
            pushObj(exact);
        } else {
            append(BYTE_STACK, key, exactBytes);
            pushDouble(oldBytes);
        }
        byteAccount.add(key, amount, multiplier);
    }

    void plainBytes(PlanAmount bytes) {
        // Both the double ae2Bytes total and the plainBytes value are saved, and undo restores
        // both.
        append(BYTE_PLAIN, null, 0L);
        pushDouble(byteAccount.ae2Bytes());
        pushObj(byteAccount.plainBytes());
        byteAccount.addBytes(bytes);
    }

    void plainBytes(double bytes) {
        append(BYTE_PLAIN, null, 0L);
        pushDouble(byteAccount.ae2Bytes());
        pushObj(byteAccount.plainBytes());
        byteAccount.addBytes(bytes);
    }
}

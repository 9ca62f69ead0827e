/*
 * Simulates an item store and its records while a crafting plan is built, so that every change can
 * be rolled back. Stock is seeded lazily per key id on first touch, and a fuzzy class's members
 * are seeded together. Each key then has an unmodified (seeded) amount and a working (current)
 * amount, and used only ever rises to their difference. Emitted and missing amounts, craft counts,
 * ring flags and byte totals are kept beside them. Counter, craft, ring and byte-account writes
 * all go through PlanJournal, so journal() returns a mark that undoTo can restore; nodeBytesAccum
 * and stackBytesAccum are plain fields outside the journal.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.ByteAccount;
import git.chexson.chexsonsaeutils.bigint.KeyIndex;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftCounter;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideMath;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.crafting.recursive.RingId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class GraphPlanningState {
    /**
     * Fallback stock source, keyed by AEKey; used when stockByKeyId is null or shorter than the
     * key id.
     */
    private final Map<AEKey, Long> stock;
    /**
     * Maps a key to its fuzzy class members; a key with no entry acts as its own single source.
     */
    private final Map<AEKey, List<AEKey>> classVariants;
    @Nullable
    private final int[][] classMemberIdsByKeyId;
    @Nullable
    private final long[] stockByKeyId;
    /**
     * When not empty, supplyOf turns the plain stock amount into the amount that is seeded.
     */
    private final PlanningSupplyTruth supplyTruth;
    private final KeyIndex keyIndex;
    /**
     * Seeded stock per key; a key id being present here is what marks it as cached, so seeding
     * happens only once.
     */
    private final WideKeyCounter unmodified;
    /**
     * Current holding per key, lowered by extractions and holds and raised by inserts; it can be
     * read before seeding only through availableExactByIdWide.
     */
    private final WideKeyCounter working;
    /**
     * High-water mark of unmodified minus working; updateUsed and reconciliation only ever raise
     * it.
     */
    private final WideKeyCounter used;
    private final WideKeyCounter emitted;
    private final WideKeyCounter missing;
    private final WideCraftCounter crafts = new WideCraftCounter();
    private final WideKeyCounter ringExtractions;
    private final WideKeyCounter recursiveInternalItems;
    /**
     * These three ring sets are read directly but written only through the journal, so undoTo can
     * revert them.
     */
    private final Set<RingId> failedRingMacros = new HashSet<>();
    private final Set<RingId> repaidRingSeeds = new HashSet<>();
    private final Set<RingId> startedRings = new HashSet<>();
    private final ByteAccount byteAccount = new ByteAccount();

    // Running sums of plain byte appends and of the stack byte term, kept beside the byte account.
    private double nodeBytesAccum;
    /**
     * Running sum of the stack byte term from addStackBytes, in doubles.
     */
    private double stackBytesAccum;
    private final PlanJournal journal;

    /**
     * Fresh journal arena and key index, with no dense tables and an empty supply truth.
     */
    public GraphPlanningState(Map<AEKey, Long> stock, Map<AEKey, List<AEKey>> classVariants) {
        this(stock, classVariants, new PlanJournal.Arena(), new KeyIndex());
    }

    public GraphPlanningState(
            Map<AEKey, Long> stock,
            Map<AEKey, List<AEKey>> classVariants,
            PlanningSupplyTruth supplyTruth
    ) {
        // Supply truth with a fresh arena and key index, and no dense tables.
        this(stock, classVariants, new PlanJournal.Arena(), new KeyIndex(), null, null, supplyTruth);
    }

    /** Routes this state's journal pages to the given arena. */
    public GraphPlanningState(
            Map<AEKey, Long> stock,
            Map<AEKey, List<AEKey>> classVariants,
            PlanJournal.Arena journalArena
    ) {
        this(stock, classVariants, journalArena, new KeyIndex());
    }

    /** Uses the given {@link KeyIndex}, which may be shared with other states. */
    public GraphPlanningState(
            Map<AEKey, Long> stock,
            Map<AEKey, List<AEKey>> classVariants,
            PlanJournal.Arena journalArena,
            KeyIndex keyIndex
    ) {
        this(stock, classVariants, journalArena, keyIndex, null, null);
    }

    /** Dense class-member ids and stock by key id; null falls back to the maps. */
    public GraphPlanningState(
            Map<AEKey, Long> stock,
            Map<AEKey, List<AEKey>> classVariants,
            PlanJournal.Arena journalArena,
            KeyIndex keyIndex,
            @Nullable int[][] classMemberIdsByKeyId,
            @Nullable long[] stockByKeyId
    ) {
        this(stock, classVariants, journalArena, keyIndex, classMemberIdsByKeyId, stockByKeyId, PlanningSupplyTruth.EMPTY);
    }

    public GraphPlanningState(
            Map<AEKey, Long> stock,
            Map<AEKey, List<AEKey>> classVariants,
            PlanJournal.Arena journalArena,
            KeyIndex keyIndex,
            @Nullable int[][] classMemberIdsByKeyId,
            @Nullable long[] stockByKeyId,
            PlanningSupplyTruth supplyTruth
    ) {
        this.stock = stock;
        this.classVariants = classVariants;
        this.classMemberIdsByKeyId = classMemberIdsByKeyId;
        this.stockByKeyId = stockByKeyId;
        this.supplyTruth = supplyTruth;
        this.keyIndex = keyIndex;
        // All seven counters share keyIndex, so one id from idOf addresses the same key in each of
        // them.
        this.unmodified = new WideKeyCounter(keyIndex);
        this.working = new WideKeyCounter(keyIndex);
        this.used = new WideKeyCounter(keyIndex);
        this.emitted = new WideKeyCounter(keyIndex);
        this.missing = new WideKeyCounter(keyIndex);
        this.ringExtractions = new WideKeyCounter(keyIndex);
        this.recursiveInternalItems = new WideKeyCounter(keyIndex);
        // Counter indices passed to the journal follow this array's order (0 = unmodified ... 6 = recursiveInternalItems).
        this.journal = new PlanJournal(
                new WideKeyCounter[]{unmodified, working, used, emitted, missing, ringExtractions, recursiveInternalItems},
                crafts,
                failedRingMacros,
                repaidRingSeeds,
                startedRings,
                byteAccount,
                journalArena
        );
    }

    public int idOf(AEKey key) {
        return keyIndex.idOf(key);
    }

    /**
     * Returns a mark for undoTo; nested marks can be undone newest first.
     */
    public int journal() {
        return journal.mark();
    }

    public void checkMemoryPressure() {
        journal.checkMemoryPressure();
    }

    /** Drops the journal's rollback snapshots. */
    public void releaseRollback() {
        journal.releaseRollback();
    }

    /**
     * Reverts every journaled write made after mark; the two byte accumulator fields are not
     * restored.
     */
    public void undoTo(int mark) {
        journal.undoTo(mark);
    }

    public WideKeyCounter ringExtractions() {
        return ringExtractions;
    }

    /**
     * Adds to the running ring extraction total for key.
     */
    public void recordRingExtraction(AEKey key, long amount) {
        if (amount > 0L) {
            // Zero and negative amounts are dropped.
            this.journal.counterAddDelta(PlanJournal.RING_EXTRACTIONS, idOf(key), amount);
        }
    }

    public void recordRingExtraction(AEKey key, PlanAmount amount) {
        // A null amount is ignored in the same way as zero or negative amounts.
        if (amount != null && amount.signum() > 0) {
            this.journal.counterAddDelta(PlanJournal.RING_EXTRACTIONS, idOf(key), amount);
        }
    }

    /** Records the max simultaneous recursive internal working need observed for key. */
    public void recordInternalItem(AEKey key, long amount) {
        // Keeps the largest value seen: recording 5, then 3, leaves 5, and then 8 sets it to 8.
        int id = idOf(key);
        if (amount > 0L && recursiveInternalItems.getLongById(id) < amount) {
            this.journal.counterSet(PlanJournal.RECURSIVE_INTERNAL, id, amount);
        }
    }

    public WideKeyCounter recursiveInternalItems() {
        return recursiveInternalItems;
    }

    /** Current consumed amount of an item. */
    public long usedAmount(AEKey key) {
        // Reads the used high-water mark, not the amount extracted right now.
        return this.used.getLong(key);
    }

    public boolean hasRingMacroFailed(RingId ringId) {
        return this.failedRingMacros.contains(ringId);
    }

    public void markRingMacroFailed(RingId ringId) {
        this.journal.ringFailed(ringId);
    }

    /** Whether ringId's seed has been marked repaid. */
    public boolean hasRingSeedRepaid(RingId ringId) {
        return this.repaidRingSeeds.contains(ringId);
    }

    /** Whether ringId's startup identity has been marked started. */
    public boolean hasRingStarted(RingId ringId) {
        // Checks startupIdentity, so rings that share a startup identity share this flag.
        return this.startedRings.contains(ringId.startupIdentity());
    }

    /** Records ringId's startup identity as started (journaled). */
    public void markRingStarted(RingId ringId) {
        // Stores the startup identity rather than ringId itself, which matches the lookup in
        // hasRingStarted.
        this.journal.ringStarted(ringId.startupIdentity());
    }

    /** Records ringId's seed as repaid (journaled). */
    public void markRingSeedRepaid(RingId ringId) {
        this.journal.ringSeedRepaid(ringId);
    }

    /**
     * Total from the journaled byte account, which differs from the two plain accumulators.
     */
    public double bytes() {
        return byteAccount.ae2Bytes();
    }

    public ByteAccount byteAccount() {
        return this.byteAccount;
    }

    /** Accumulated plain byte appends. */
    public double nodeBytesAccum() {
        return nodeBytesAccum;
    }

    public double stackBytesAccum() {
        return stackBytesAccum;
    }

    /**
     * Long view of the wide craft counter.
     */
    public Map<IPatternDetails, Long> crafts() {
        return crafts.longView();
    }

    public WideCraftCounter craftsWide() {
        return crafts;
    }

    public WideKeyCounter used() {
        return used;
    }

    public WideKeyCounter emitted() {
        return emitted;
    }

    public WideKeyCounter missing() {
        return missing;
    }

    /**
     * Builds a new KeyCounter copy on each call.
     */
    public KeyCounter usedItems() {
        return toCounter(used);
    }

    public KeyCounter emittedItems() {
        return toCounter(emitted);
    }

    public KeyCounter missingItems() {
        return toCounter(missing);
    }

    public void ignore(AEKey what) {
        // Seeding first matters: without it, a later cacheFuzzy on an uncached key would seed
        // stock over the zeros written below.
        int id = idOf(what);
        cacheFuzzy(what, id);
        // Exhaustion is written as absolute sets on both counters, never as a subtraction.
        this.journal.counterSet(PlanJournal.UNMODIFIED, id, 0L);
        this.journal.counterSet(PlanJournal.WORKING, id, 0L);
    }

    /** Lazily seeds stock for what, or for its fuzzy class members. */
    private void cacheFuzzy(AEKey what, int id) {
        // A cached key returns at once, which makes every caller's cacheFuzzy cheap after first
        // use.
        if (this.unmodified.containsKeyById(id)) {
            return;
        }

        // Dense member ids are preferred over the classVariants map.
        int[] memberIds = classMemberIds(id);
        if (memberIds != null) {
            cacheFuzzyDense(id, memberIds);
            return;
        }

        List<AEKey> members = this.classVariants.get(what);
        // A key with no class seeds only its own stock.
        if (members == null) {
            seedStock(id, what);
            return;
        }

        // Members are always seeded together, so checking only the first one is enough to know the
        // class is cached.
        if (members.isEmpty() || this.unmodified.containsKey(members.get(0))) {
            return;
        }

        // pulledAny becomes true if any member seeded a positive or wide amount.
        boolean pulledAny = false;
        for (AEKey member : members) {
            pulledAny |= seedStock(idOf(member), member);
        }

        // When no member had stock, the class key itself is written as zero so it counts as cached
        // next time.
        if (!pulledAny) {
            this.journal.counterSet(PlanJournal.UNMODIFIED, id, 0L);
        }
    }

    /**
     * Same class seeding as cacheFuzzy, but by id; a null key makes the stock lookup resolve the
     * key from keyIndex only when needed.
     */
    private void cacheFuzzyDense(int id, int[] memberIds) {
        if (memberIds.length == 0 || this.unmodified.containsKeyById(memberIds[0])) {
            return;
        }

        boolean pulledAny = false;
        for (int memberId : memberIds) {
            pulledAny |= seedStock(memberId, null);
        }

        if (!pulledAny) {
            this.journal.counterSet(PlanJournal.UNMODIFIED, id, 0L);
        }
    }

    /**
     * Returns the dense entry when the id is in range; otherwise looks up the map, resolving a
     * null key from the id, and returns 0 when absent.
     */
    private long stockAmount(@Nullable AEKey key, int id) {
        return this.stockByKeyId != null && id < this.stockByKeyId.length
                ? this.stockByKeyId[id]
                : this.stock.getOrDefault(key != null ? key : this.keyIndex.keyOf(id), 0L);
    }

    /**
     * A fast amount sets unmodified even when it is 0, which marks the key cached, and adds to
     * working only when positive. For example, stock 64 gives unmodified 64, working +64 and true;
     * stock 0 gives unmodified 0 and false.
     */
    private boolean seedStock(int id, @Nullable AEKey key) {
        PlanAmount amount = stockAmountWide(key, id);
        if (amount.isFast()) {
            long narrow = amount.fastValue();
            this.journal.counterSet(PlanJournal.UNMODIFIED, id, narrow);
            if (narrow > 0L) {
                // Added as a delta rather than set, so a working amount already held under this id
                // is kept.
                this.journal.counterAddDelta(PlanJournal.WORKING, id, narrow);
            }
            return narrow > 0L;
        }

        // A wide amount sets both counters exactly and always counts as pulled.
        this.journal.counterSetExact(PlanJournal.UNMODIFIED, id, amount);
        this.journal.counterSetExact(PlanJournal.WORKING, id, amount);
        return true;
    }

    /**
     * An empty supply truth uses the plain long stock; otherwise supplyOf receives the resolved
     * key and that long amount.
     */
    private PlanAmount stockAmountWide(@Nullable AEKey key, int id) {
        if (this.supplyTruth.isEmpty()) {
            return PlanAmount.of(stockAmount(key, id));
        }
        AEKey resolved = key != null ? key : this.keyIndex.keyOf(id);
        return this.supplyTruth.supplyOf(resolved, stockAmount(resolved, id));
    }

    /** Available amount of keyId, counting stock not yet cached; never negative. */
    public PlanAmount availableExactByIdWide(AEKey key, int keyId) {
        PlanAmount available = this.working.getAmountById(keyId);
        if (this.unmodified.containsKeyById(keyId)) {
            return available.max(PlanAmount.ZERO);
        }

        int[] memberIds = classMemberIds(keyId);
        if (memberIds != null) {
            // A class whose first member is seeded is treated as cached, as in cacheFuzzyDense.
            return memberIds.length == 0 || this.unmodified.containsKeyById(memberIds[0])
                    ? available.max(PlanAmount.ZERO)
                    : available.add(stockAmountWide(key, keyId)).max(PlanAmount.ZERO);
        }

        List<AEKey> members = this.classVariants.get(key);
        if (members == null) {
            return available.add(stockAmountWide(key, keyId)).max(PlanAmount.ZERO);
        }

        return members.isEmpty() || this.unmodified.containsKey(members.getFirst())
                ? available.max(PlanAmount.ZERO)
                : available.add(stockAmountWide(key, keyId)).max(PlanAmount.ZERO);
    }

    @Nullable
    private int[] classMemberIds(int id) {
        // Returns null when there is no dense table or the id is past its end, which sends callers
        // to the map path.
        return this.classMemberIdsByKeyId != null && id < this.classMemberIdsByKeyId.length
                ? this.classMemberIdsByKeyId[id]
                : null;
    }

    /** Reserves retained stock seeds out of the working supply. */
    public void holdBackRetainedSeeds(Map<AEKey, Long> retained) {
        for (var entry : retained.entrySet()) {
            holdBackRetainedSeed(entry.getKey(), entry.getValue());
        }
    }

    /** Wide form of {@link #holdBackRetainedSeeds}. */
    public void holdBackRetainedSeedsWide(Map<AEKey, PlanAmount> retained) {
        for (var entry : retained.entrySet()) {
            holdBackRetainedSeed(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Seeds first, then reserves min(amount, working). For example, retaining 10 while working is
     * 6 moves working to 0, and used rises because working fell below unmodified.
     */
    public void holdBackRetainedSeed(AEKey key, long amount) {
        if (key == null || amount <= 0L) {
            return;
        }

        int id = idOf(key);
        cacheFuzzy(key, id);
        // A working amount of zero or less gives held of zero or less, so nothing is reserved.
        long held = Math.min(amount, this.working.getLongById(id));
        if (held > 0L) {
            this.journal.counterAddDelta(PlanJournal.WORKING, id, -held);
            updateUsed(id);
        }
    }

    /** Wide reservation: at most the current holding is reserved. */
    public void holdBackRetainedSeed(AEKey key, PlanAmount amount) {
        if (key == null || amount == null || amount.signum() <= 0) {
            return;
        }

        // Fast amounts reuse the long path.
        if (amount.isFast()) {
            holdBackRetainedSeed(key, amount.fastValue());
            return;
        }

        int id = idOf(key);
        cacheFuzzy(key, id);
        // Reserves at most the current wide holding.
        PlanAmount held = amount.min(this.working.getAmountById(id));
        if (held.signum() > 0) {
            this.journal.counterAddDelta(PlanJournal.WORKING, id, held.negate());
            updateUsed(id);
        }
    }

    public long extract(AEKey what, long amount, boolean simulate) {
        return extractById(what, idOf(what), amount, simulate);
    }

    /**
     * Even with simulate true, cacheFuzzy still journals the seeding; only the working decrement
     * and the used update are skipped.
     */
    public long extractById(AEKey what, int id, long amount, boolean simulate) {
        cacheFuzzy(what, id);
        long cached = this.working.getLongById(id);
        long extracted = Math.min(cached, amount);

        if (!simulate) {
            if (extracted > 0L) {
                this.journal.counterAddDelta(PlanJournal.WORKING, id, -extracted);
            }

            // Called even when nothing was extracted; it only ever raises used.
            updateUsed(id);
        }

        return extracted;
    }

    /** Wide extraction: takes at most the current holding. */
    public PlanAmount extractByIdWide(AEKey what, int id, PlanAmount amount) {
        if (amount.signum() <= 0) {
            return PlanAmount.ZERO;
        }
        // Fast amounts go through extractById; only wide ones use the exact path below.
        if (amount.isFast()) {
            return PlanAmount.of(extractById(what, id, amount.fastValue(), false));
        }

        cacheFuzzy(what, id);
        // Clamped at zero, so an overdrawn working amount extracts nothing.
        PlanAmount extracted = this.working.getAmountById(id).min(amount).max(PlanAmount.ZERO);
        if (extracted.signum() > 0) {
            this.journal.counterAddDelta(PlanJournal.WORKING, id, extracted.negate());
        }
        updateUsed(id);
        return extracted;
    }

    public void insert(AEKey what, long amount) {
        insertById(what, idOf(what), amount);
    }

    /** Wide insertion. */
    public void insert(AEKey what, PlanAmount amount) {
        insertByIdWide(what, idOf(what), amount);
    }

    public void insertById(AEKey what, int id, long amount) {
        // Seeding before the delta matters: a later exact wide seed would overwrite working and
        // drop this insert. A negative amount lowers working without touching used.
        cacheFuzzy(what, id);

        if (amount != 0L) {
            this.journal.counterAddDelta(PlanJournal.WORKING, id, amount);
        }
    }

    public void insertByIdWide(AEKey what, int id, PlanAmount amount) {
        // A zero amount returns before seeding, unlike insertById, which seeds even for zero.
        if (amount.signum() == 0) {
            return;
        }

        cacheFuzzy(what, id);
        this.journal.counterAddDelta(PlanJournal.WORKING, id, amount);
    }

    /** Returns the currently nonzero concrete variants whose fuzzy classes contain what. */
    public List<AEKey> findFuzzyTemplates(AEKey what) {
        int id = idOf(what);
        cacheFuzzy(what, id);
        int[] memberIds = classMemberIds(id);
        if (memberIds != null) {
            var result = new ArrayList<AEKey>(memberIds.length);
            for (int memberId : memberIds) {
                if (this.working.getLongById(memberId) != 0L) {
                    result.add(this.keyIndex.keyOf(memberId));
                }
            }
            return result;
        }

        List<AEKey> members = this.classVariants.get(what);
        if (members == null) {
            // A key with no class matches only itself.
            return this.working.getLongById(id) != 0L ? List.of(what) : List.of();
        }

        ArrayList<AEKey> result = new ArrayList<>(members.size());
        for (AEKey member : members) {
            if (this.working.getLongById(idOf(member)) != 0L) {
                result.add(member);
            }
        }
        return result;
    }

    @Nullable
    public AEKey firstLiveTemplate(AEKey what) {
        return firstLiveTemplate(what, Set.of());
    }

    /**
     * Lazy counterpart of {@link #findFuzzyTemplates}: materializes the single first live template
     * without allocating the AEKey list, still filling the whole class cache (same side-effect
     * fingerprint) but stopping at the first hit past {@code rejected}.
     */
    @Nullable
    public AEKey firstLiveTemplate(AEKey what, Set<AEKey> rejected) {
        int id = idOf(what);
        cacheFuzzy(what, id);
        int[] memberIds = classMemberIds(id);
        if (memberIds != null) {
            for (int memberId : memberIds) {
                // The key is resolved from the id because the rejected set holds AEKeys.
                AEKey member = this.keyIndex.keyOf(memberId);
                if (rejected.contains(member)) {
                    continue;
                }
                if (this.working.getLongById(memberId) != 0L) {
                    return member;
                }
            }
            return null;
        }

        List<AEKey> members = this.classVariants.get(what);
        if (members == null) {
            // A key with no class returns itself only when it is not rejected and is nonzero.
            return !rejected.contains(what) && this.working.getLongById(id) != 0L ? what : null;
        }

        for (AEKey member : members) {
            if (rejected.contains(member)) {
                continue;
            }
            if (this.working.getLongById(idOf(member)) != 0L) {
                return member;
            }
        }

        return null;
    }

    /**
     * Additive in either sign; zero writes no journal entry.
     */
    public void emitItems(AEKey what, long amount) {
        if (amount != 0L) {
            this.journal.counterAddDelta(PlanJournal.EMITTED, idOf(what), amount);
        }
    }

    public void emitItemsWide(AEKey what, PlanAmount amount) {
        if (amount.signum() != 0) {
            this.journal.counterAddDelta(PlanJournal.EMITTED, idOf(what), amount);
        }
    }

    /**
     * Missing amounts add up in either sign; zero is skipped.
     */
    public void addMissing(AEKey what, long amount) {
        if (amount != 0L) {
            this.journal.counterAddDelta(PlanJournal.MISSING, idOf(what), amount);
        }
    }

    public void addMissingWide(AEKey what, PlanAmount amount) {
        if (amount.signum() != 0) {
            this.journal.counterAddDelta(PlanJournal.MISSING, idOf(what), amount);
        }
    }

    public void reduceMissing(AEKey what, long amount) {
        // Negates the amount: missing 5 reduced by 2 gives 3. A result below zero is reported by
        // hasNegativeExitValues.
        reduceMissingWide(what, PlanAmount.of(amount));
    }

    public void reduceMissingWide(AEKey what, PlanAmount amount) {
        if (amount.signum() != 0) {
            this.journal.counterAddDelta(PlanJournal.MISSING, idOf(what), amount.negate());
        }
    }

    /**
     * Raises {@code used} to the amount already extracted from stock plus {@code amount},
     * never lowering it.
     */
    public void addUsedForReconciliation(AEKey what, long amount) {
        addUsedForReconciliationWide(what, PlanAmount.of(amount));
    }

    /**
     * Does not seed. current is max(0, unmodified minus working), and used becomes max(current
     * plus amount, used). For example, unmodified 64, working 40, used 20 and amount 5 give 29; if
     * used was 30, it stays 30.
     */
    public void addUsedForReconciliationWide(AEKey what, PlanAmount amount) {
        int id = idOf(what);
        PlanAmount current = this.unmodified.getAmountById(id).subtract(this.working.getAmountById(id));
        if (current.signum() < 0) {
            current = PlanAmount.ZERO;
        }

        PlanAmount targetUsed = current.add(amount);
        this.journal.counterSetExact(
                PlanJournal.USED,
                id,
                targetUsed.max(this.used.getAmountById(id))
        );
    }

    public void addCrafting(IPatternDetails details, long times) {
        // Merged by the journal so that undoTo can revert the craft count.
        this.journal.craftsMerge(details, times);
    }

    public void addCrafting(IPatternDetails details, PlanAmount times) {
        this.journal.craftsMerge(details, times);
    }

    public void addBytes(PlanAmount bytes) {
        // The accumulator takes a double of the exact value, while the journal receives the full
        // PlanAmount.
        this.nodeBytesAccum += bytes.exactValue().doubleValue();
        this.journal.plainBytes(bytes);
    }

    public void addBytes(double bytes) {
        this.nodeBytesAccum += bytes;
        this.journal.plainBytes(bytes);
    }

    /** Adds amount * multiplier / amountPerByte * 8 to the stack byte term. */
    public void addStackBytes(AEKey key, long amount, long multiplier) {
        // Multiplication is done in double, so it cannot overflow a long. For example, amount 3,
        // multiplier 4 and amountPerByte 8 give 3*4/8*8 = 12.
        this.stackBytesAccum += (double) amount * multiplier / key.getType().getAmountPerByte() * 8.0D;
        this.journal.stackBytes(key, amount, multiplier);
    }

    /** Wide-multiplier form of {@link #addStackBytes}. */
    public void addStackBytesWide(AEKey key, long amount, PlanAmount multiplier) {
        if (multiplier.signum() == 0) {
            return;
        }

        // Fast multipliers reuse the long form; zero adds nothing to either total.
        if (multiplier.isFast()) {
            addStackBytes(key, amount, multiplier.fastValue());
            return;
        }

        this.stackBytesAccum += amount * multiplier.exactValue().doubleValue()
                / key.getType().getAmountPerByte() * 8.0D;
        this.journal.stackBytes(key, amount, multiplier);
    }

    public long extractTemplates(AEKey key, long templateAmount, long requestedUnits) {
        return extractTemplatesById(key, idOf(key), templateAmount, requestedUnits);
    }

    /**
     * Falls back to wide arithmetic only when {@code requestedUnits * templateAmount} would
     * overflow a long.
     */
    public long extractTemplatesById(AEKey key, int keyId, long templateAmount, long requestedUnits) {
        // Zero or negative requests extract nothing and do not seed.
        if (requestedUnits <= 0L) {
            return 0L;
        }

        // Example: template 2 and 2^62 requested units exceed (2^63-1)/2, so the wide path runs;
        // its result is at most requestedUnits, so fastValue fits.
        if (templateAmount > 1L && requestedUnits > Long.MAX_VALUE / templateAmount) {
            return extractTemplatesWide(key, keyId, templateAmount, PlanAmount.of(requestedUnits)).fastValue();
        }

        return extractTemplatesOnce(key, keyId, templateAmount, requestedUnits);
    }

    public PlanAmount extractTemplatesByIdWide(AEKey key, int keyId, long templateAmount, PlanAmount requestedUnits) {
        // Fast requests use the long path, which still has its own overflow check.
        if (requestedUnits.signum() <= 0L) {
            return PlanAmount.ZERO;
        }
        if (requestedUnits.isFast()) {
            return PlanAmount.of(extractTemplatesById(key, keyId, templateAmount, requestedUnits.fastValue()));
        }
        return extractTemplatesWide(key, keyId, templateAmount, requestedUnits);
    }

    /**
     * units is the clamped working amount divided by the template size, capped at requestedUnits,
     * and units times template is removed. For example, working 90, template 3 and 20 requested
     * take 60 and return 20.
     */
    private PlanAmount extractTemplatesWide(AEKey key, int keyId, long templateAmount, PlanAmount requestedUnits) {
        if (templateAmount <= 0L) {
            throw new IllegalArgumentException("template amount must be positive");
        }

        cacheFuzzy(key, keyId);
        PlanAmount template = PlanAmount.of(templateAmount);
        PlanAmount units = this.working.getAmountById(keyId).max(PlanAmount.ZERO).divide(template).min(requestedUnits);
        if (units.signum() > 0) {
            PlanAmount total = template.multiply(units);
            this.journal.counterAddDelta(PlanJournal.WORKING, keyId, total.negate());
            updateUsed(keyId);
        }
        return units;
    }

    /**
     * @return actually-extracted units (craftCount)
     */
    private long extractTemplatesOnce(AEKey key, int keyId, long templateAmount, long requestedUnits) {
        // Simulates to find what is available, rounds down to whole templates, then extracts for
        // real. For example, template 4, 10 requested and working 30 give 7 units: 28 is taken and
        // working drops to 2.
        long maxTotal = WideMath.wideMul(templateAmount, requestedUnits);
        long extracted = extractById(key, keyId, maxTotal, true);

        long units = extracted / templateAmount;

        maxTotal = WideMath.wideMul(templateAmount, units);
        // With no whole template available, no real extraction or used update happens; only
        // seeding was journaled.
        if (maxTotal == 0L) {
            return 0L;
        }

        long really = extractById(key, keyId, maxTotal, false);
        // The simulate and the real call read the same working amount, so a mismatch raises
        // IllegalStateException.
        if (really != maxTotal) {
            throw new IllegalStateException("Failed to correctly extract whole number. Invalid simulation!");
        }

        return units;
    }

    public long extractTemplatesFromIds(
            AEKey classKey,
            int classKeyId,
            int[] sourceIds,
            long templateAmount,
            long requestedUnits
    ) {
        // Seeds the class key so its members hold stock, then takes whole templates from each
        // source id in order until the request is met. For example, with 5 requested, A gives 3, B
        // gives 2, and the loop stops.
        cacheFuzzy(classKey, classKeyId);

        long extractedUnits = 0L;
        for (int sourceId : sourceIds) {
            long remaining = requestedUnits - extractedUnits;
            if (remaining <= 0L) {
                break;
            }

            long units = extractTemplatesById(keyIndex.keyOf(sourceId), sourceId, templateAmount, remaining);
            extractedUnits += units;
        }

        return extractedUnits;
    }

    /**
     * Raises used to unmodified minus working when that is larger. For example, unmodified 64 and
     * working 10 give 54, which replaces a used of 50. Raw longs are used only when no counter
     * holds an overflow entry for this id.
     */
    private void updateUsed(int id) {
        if (this.unmodified.overflowOfById(id) == null
                && this.working.overflowOfById(id) == null
                && this.used.overflowOfById(id) == null) {
            long original = this.unmodified.rawFastById(id);
            long current = this.working.rawFastById(id);
            long extracted = original - current;
            // Fast path only when the subtraction did not overflow; otherwise use exact amounts.
            if (((original ^ current) & (original ^ extracted)) >= 0L) {
                if (extracted > 0L && extracted > this.used.rawFastById(id)) {
                    this.journal.counterSet(PlanJournal.USED, id, extracted);
                }

                return;
            }
        }

        // Exact path, used for overflow entries or an overflowing difference.
        PlanAmount delta = this.unmodified.getAmountById(id).subtract(this.working.getAmountById(id));
        if (delta.signum() > 0 && delta.compareTo(this.used.getAmountById(id)) > 0) {
            this.journal.counterSetExact(PlanJournal.USED, id, delta);
        }
    }

    /**
     * Converts through Ae2Amounts into a new AE2 KeyCounter.
     */
    private static KeyCounter toCounter(WideKeyCounter source) {
        KeyCounter counter = new KeyCounter();
        Ae2Amounts.toKeyCounter(source, counter);
        return counter;
    }

    /**
     * True if any of the seven counters or the craft counter holds a negative entry.
     */
    public boolean hasNegativeExitValues() {
        return hasNegative(this.unmodified)
                || hasNegative(this.working)
                || hasNegative(this.used)
                || hasNegative(this.emitted)
                || hasNegative(this.missing)
                || hasNegative(this.ringExtractions)
                || hasNegative(this.recursiveInternalItems)
                || this.crafts.hasNegative();
    }

    /** Description of negative craft counts, if any. */
    @Nullable
    public String negativeCraftDetails() {
        return this.crafts.describeNegative();
    }

    private static boolean hasNegative(WideKeyCounter counter) {
        // Without overflow entries, the counter's fast check is enough; otherwise each key's exact
        // amount is read.
        if (!counter.hasOverflow()) {
            return counter.hasAnyNegativeFast();
        }

        for (AEKey key : counter.keys()) {
            if (counter.getAmount(key).signum() < 0) {
                return true;
            }
        }
        return false;
    }
}

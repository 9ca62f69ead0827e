/*
 * Holds the structure of one crafting graph for a target key: producer patterns per output key,
 * pattern lookup and registration order, ring macros, byproduct and remainder supplies, emittable
 * keys and fuzzy class variants. Alongside it sit a stock snapshot and a supply truth that can be
 * replaced. Constructors given a KeyIndex also build integer-id views, a DenseKeyView and a dense
 * stock array; without one both stay null. Route selection and the two retained-seed maps are
 * computed on first request and cached. withStock swaps only the stock, reusing the structure, key
 * view, route selection and supply truth.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.KeyIndex;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.crafting.recursive.CompressedRing;
import git.chexson.chexsonsaeutils.crafting.recursive.RingId;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class CraftGraph {
    public enum CycleKind {
        NONE,
        COMPRESSIBLE,
        UNSUPPORTED_CYCLE
    }

    private final AEKey target;
    private final Map<AEKey, List<GraphPattern>> producersByOutput;
    private final Map<IPatternDetails, GraphPattern> patternsBySource;
    private final List<IPatternDetails> patternRegistrationOrder;
    private final Map<AEKey, List<RingMacro>> ringMacrosByEntry;
    private final CycleKind cycleKind;
    private final Map<AEKey, List<ByproductSupply>> byproductSupply;
    private final Map<AEKey, List<RemainderSupply>> remainderSupply;
    private Map<AEKey, Long> stock;
    private final Set<AEKey> emittable;
    private final Map<AEKey, List<AEKey>> classVariants;
    private final KeyIndex keyIndex;
    @Nullable
    private final DenseKeyView denseKeyView;
    @Nullable
    private final long[] denseStock;
    /**
     * Starts as PlanningSupplyTruth.EMPTY until attachSupplyTruth replaces it. supplyAmount always
     * goes through whichever value is current.
     */
    private PlanningSupplyTruth supplyTruth = PlanningSupplyTruth.EMPTY;
    private final boolean multiplePaths;
    @Nullable
    private final String declineReason;
    private final int craftingForTargetCount;
    private final int rootRoutesCount;
    @Nullable
    private ActiveRouteSelection.Selection routeSelection;
    /**
     * Both caches stay null until first use. withStock does not copy them, so a fresh graph
     * recomputes them from the shared ring macros.
     */
    private Map<AEKey, Long> retainedSeedsCache;
    private Map<AEKey, PlanAmount> retainedSeedsWideCache;

    /**
     * With no KeyIndex, keyIndex, denseKeyView and denseStock all stay null. cycleKind is inferred
     * from the ring macros.
     */
    public CraftGraph(
            AEKey target,
            Map<AEKey, List<GraphPattern>> producersByOutput,
            Map<IPatternDetails, GraphPattern> patternsBySource,
            List<IPatternDetails> patternRegistrationOrder,
            Map<AEKey, List<RingMacro>> ringMacrosByEntry,
            Map<AEKey, List<ByproductSupply>> byproductSupply,
            Map<AEKey, List<RemainderSupply>> remainderSupply,
            Map<AEKey, Long> stock,
            Set<AEKey> emittable,
            Map<AEKey, List<AEKey>> classVariants,
            boolean multiplePaths,
            @Nullable String declineReason,
            int craftingForTargetCount,
            int rootRoutesCount) {
        this(
                target,
                producersByOutput,
                patternsBySource,
                patternRegistrationOrder,
                ringMacrosByEntry,
                inferCycleKind(ringMacrosByEntry),
                byproductSupply,
                remainderSupply,
                stock,
                emittable,
                classVariants,
                null,
                null,
                null,
                multiplePaths,
                declineReason,
                craftingForTargetCount,
                rootRoutesCount);
    }

    /**
     * When keyIndex is non-null, the DenseKeyView and the dense stock array are built here from
     * classVariants, emittable and stock. When it is null, they stay null, as in the first
     * constructor.
     */
    public CraftGraph(
            AEKey target,
            Map<AEKey, List<GraphPattern>> producersByOutput,
            Map<IPatternDetails, GraphPattern> patternsBySource,
            List<IPatternDetails> patternRegistrationOrder,
            Map<AEKey, List<RingMacro>> ringMacrosByEntry,
            Map<AEKey, List<ByproductSupply>> byproductSupply,
            Map<AEKey, List<RemainderSupply>> remainderSupply,
            Map<AEKey, Long> stock,
            Set<AEKey> emittable,
            Map<AEKey, List<AEKey>> classVariants,
            @Nullable KeyIndex keyIndex,
            boolean multiplePaths,
            @Nullable String declineReason,
            int craftingForTargetCount,
            int rootRoutesCount) {
        this(
                target,
                producersByOutput,
                patternsBySource,
                patternRegistrationOrder,
                ringMacrosByEntry,
                inferCycleKind(ringMacrosByEntry),
                byproductSupply,
                remainderSupply,
                stock,
                emittable,
                classVariants,
                keyIndex,
                keyIndex == null
                        ? null
                        : DenseKeyView.create(keyIndex, classVariants, emittable),
                keyIndex == null ? null : denseStock(keyIndex, stock),
                multiplePaths,
                declineReason,
                craftingForTargetCount,
                rootRoutesCount);
    }

    /**
     * Same as the public KeyIndex constructor, except that the caller supplies cycleKind instead
     * of having it inferred. This is the only entry point besides the private constructor that can
     * set UNSUPPORTED_CYCLE.
     */
    CraftGraph(
            AEKey target,
            Map<AEKey, List<GraphPattern>> producersByOutput,
            Map<IPatternDetails, GraphPattern> patternsBySource,
            List<IPatternDetails> patternRegistrationOrder,
            Map<AEKey, List<RingMacro>> ringMacrosByEntry,
            CycleKind cycleKind,
            Map<AEKey, List<ByproductSupply>> byproductSupply,
            Map<AEKey, List<RemainderSupply>> remainderSupply,
            Map<AEKey, Long> stock,
            Set<AEKey> emittable,
            Map<AEKey, List<AEKey>> classVariants,
            @Nullable KeyIndex keyIndex,
            boolean multiplePaths,
            @Nullable String declineReason,
            int craftingForTargetCount,
            int rootRoutesCount) {
        this(
                target,
                producersByOutput,
                patternsBySource,
                patternRegistrationOrder,
                ringMacrosByEntry,
                cycleKind,
                byproductSupply,
                remainderSupply,
                stock,
                emittable,
                classVariants,
                keyIndex,
                keyIndex == null
                        ? null
                        : DenseKeyView.create(keyIndex, classVariants, emittable),
                keyIndex == null ? null : denseStock(keyIndex, stock),
                multiplePaths,
                declineReason,
                craftingForTargetCount,
                rootRoutesCount);
    }

    /**
     * All maps and sets are stored by reference. Only patternRegistrationOrder is copied, through
     * List.copyOf, which rejects null elements.
     */
    private CraftGraph(
            AEKey target,
            Map<AEKey, List<GraphPattern>> producersByOutput,
            Map<IPatternDetails, GraphPattern> patternsBySource,
            List<IPatternDetails> patternRegistrationOrder,
            Map<AEKey, List<RingMacro>> ringMacrosByEntry,
            CycleKind cycleKind,
            Map<AEKey, List<ByproductSupply>> byproductSupply,
            Map<AEKey, List<RemainderSupply>> remainderSupply,
            Map<AEKey, Long> stock,
            Set<AEKey> emittable,
            Map<AEKey, List<AEKey>> classVariants,
            @Nullable KeyIndex keyIndex,
            @Nullable DenseKeyView denseKeyView,
            @Nullable long[] denseStock,
            boolean multiplePaths,
            @Nullable String declineReason,
            int craftingForTargetCount,
            int rootRoutesCount) {
        this.target = target;
        this.producersByOutput = producersByOutput;
        this.patternsBySource = patternsBySource;
        this.patternRegistrationOrder = List.copyOf(patternRegistrationOrder);
        this.ringMacrosByEntry = ringMacrosByEntry;
        this.cycleKind = cycleKind;
        this.byproductSupply = byproductSupply;
        this.remainderSupply = remainderSupply;
        this.stock = stock;
        this.emittable = emittable;
        this.classVariants = classVariants;
        this.keyIndex = keyIndex;
        this.denseKeyView = denseKeyView;
        this.denseStock = denseStock;
        this.multiplePaths = multiplePaths;
        this.declineReason = declineReason;
        this.craftingForTargetCount = craftingForTargetCount;
        this.rootRoutesCount = rootRoutesCount;
    }

    /**
     * Builds an array indexed by key id, giving 0 to keys absent from stock. For example, an index
     * of size 3 with stock containing only keyOf(1)=5 gives [0, 5, 0].
     */
    private static long[] denseStock(KeyIndex keyIndex, Map<AEKey, Long> stock) {
        long[] amounts = new long[keyIndex.size()];
        for (int id = 0; id < amounts.length; id++) {
            amounts[id] = stock.getOrDefault(keyIndex.keyOf(id), 0L);
        }
        return amounts;
    }

    public AEKey target() { return target; }
    public Map<AEKey, List<GraphPattern>> producersByOutput() { return producersByOutput; }
    public Map<IPatternDetails, GraphPattern> patternsBySource() { return patternsBySource; }
    /**
     * Pattern sources in the order they were registered, kept as an immutable copy.
     */
    public List<IPatternDetails> patternRegistrationOrder() { return patternRegistrationOrder; }
    public Map<AEKey, List<RingMacro>> ringMacrosByEntry() { return ringMacrosByEntry; }

    public CycleKind cycleKind() { return cycleKind; }

    /**
     * Returns NONE for a null or empty map and COMPRESSIBLE otherwise. It never yields
     * UNSUPPORTED_CYCLE.
     */
    private static CycleKind inferCycleKind(Map<AEKey, List<RingMacro>> macrosByEntry) {
        return macrosByEntry == null || macrosByEntry.isEmpty() ? CycleKind.NONE : CycleKind.COMPRESSIBLE;
    }

    /**
     * Builds a map from each catalyst key to the ring that retains it. The amount recorded is that
     * ring's own catalyst amount for the key, not the macro's startup-seed value. Non-positive
     * amounts are dropped, and additions saturate at Long.MAX_VALUE. The result is an immutable
     * map cached on first call.
     */
    public Map<AEKey, Long> retainedSeeds() {
        if (retainedSeedsCache != null) {
            return retainedSeedsCache;
        }
        LinkedHashMap<AEKey, Long> retained = new LinkedHashMap<>();
        for (Map.Entry<AEKey, CompressedRing> entry : retainingRingsByCatalyst().entrySet()) {
            AEKey catalyst = entry.getKey();
            CompressedRing ring = entry.getValue();
            if (catalyst == null || ring == null || ring.catalysts() == null) {
                continue;
            }
            long seedAmount = ring.catalysts().get(catalyst);
            if (seedAmount <= 0) {
                continue;
            }
            long held = retained.getOrDefault(catalyst, 0L);
            retained.put(catalyst, seedAmount > Long.MAX_VALUE - held ? Long.MAX_VALUE : held + seedAmount);
        }
        retainedSeedsCache = Map.copyOf(retained);
        return retainedSeedsCache;
    }

    /**
     * The retained startup seeds summed as {@link PlanAmount}, without the {@code long} saturation
     * applied by {@link #retainedSeeds()}.
     */
    public Map<AEKey, PlanAmount> retainedSeedsWide() {
        if (retainedSeedsWideCache != null) {
            return retainedSeedsWideCache;
        }
        LinkedHashMap<AEKey, PlanAmount> retained = new LinkedHashMap<>();
        for (Map.Entry<AEKey, CompressedRing> entry : retainingRingsByCatalyst().entrySet()) {
            AEKey catalyst = entry.getKey();
            CompressedRing ring = entry.getValue();
            if (catalyst == null || ring == null || ring.catalysts() == null) {
                continue;
            }
            long seedAmount = ring.catalysts().get(catalyst);
            // Non-positive seeds are skipped, as in retainedSeeds. The sum is kept as PlanAmount,
            // so it is not capped at the long range.
            if (seedAmount <= 0) continue;
            PlanAmount held = retained.getOrDefault(catalyst, PlanAmount.ZERO);
            retained.put(catalyst, held.add(PlanAmount.of(seedAmount)));
        }
        retainedSeedsWideCache = Map.copyOf(retained);
        return retainedSeedsWideCache;
    }

    /**
     * A null catalyst gives ZERO instead of a map lookup.
     */
    public PlanAmount retainedSeedAmount(AEKey catalyst) {
        return catalyst == null
                ? PlanAmount.ZERO
                : retainedSeedsWide().getOrDefault(catalyst, PlanAmount.ZERO);
    }

    /**
     * Rebuilt on every call without caching. A ring can be listed under several entry keys, so
     * ringId deduplication builds each ring only once. A startup-seed key is mapped to the ring
     * only if the macro's net output for it is positive. When several rings qualify for one key,
     * putIfAbsent keeps the first in ringMacrosByEntry iteration order.
     */
    public Map<AEKey, CompressedRing> retainingRingsByCatalyst() {
        Map<AEKey, CompressedRing> retaining = new LinkedHashMap<>();
        Set<RingId> seen = new HashSet<>();
        for (List<RingMacro> macros : ringMacrosByEntry.values()) {
            for (RingMacro macro : macros) {
                if (!seen.add(macro.ringId())) {
                    continue;
                }
                CompressedRing ring = new CompressedRing(
                        macro.netInputs(),
                        macro.netOutputs(),
                        macro.catalysts(),
                        macro.executionRatio(),
                        Collections.unmodifiableSet(new LinkedHashSet<>(macro.netOutputs().keySet())),
                        true,
                        macro.memberFlows());
                for (Map.Entry<AEKey, PlanAmount> seed : macro.startupSeeds().entrySet()) {
                    if (macro.netOutputs().get(seed.getKey()) > 0L) {
                        retaining.putIfAbsent(seed.getKey(), ring);
                    }
                }
            }
        }
        // Returns the shared empty Map.of() when nothing qualifies, and an unmodifiable view
        // otherwise.
        return retaining.isEmpty() ? Map.of() : Collections.unmodifiableMap(retaining);
    }

    public Map<AEKey, List<ByproductSupply>> byproductSupply() { return byproductSupply; }
    public Map<AEKey, List<RemainderSupply>> remainderSupply() { return remainderSupply; }

    public Map<AEKey, Long> stock() { return stock; }
    public PlanningSupplyTruth supplyTruth() { return supplyTruth; }
    public void attachSupplyTruth(PlanningSupplyTruth supplyTruth) { this.supplyTruth = supplyTruth; }

    /**
     * The stock amount passed in defaults to 0 for missing keys. How it combines with other supply
     * is decided by the attached supply truth.
     */
    public PlanAmount supplyAmount(AEKey key) {
        return supplyTruth.supplyOf(key, stock.getOrDefault(key, 0L));
    }

    /**
     * Returns a graph sharing this graph's structure but using the given stock, or this graph
     * itself when the stock map is the same instance.
     */
    public CraftGraph withStock(Map<AEKey, Long> freshStock) {
        // The check is by identity, so an equal but distinct map still produces a new graph.
        if (freshStock == stock) return this;
        CraftGraph fresh = new CraftGraph(
                target,
                producersByOutput,
                patternsBySource,
                patternRegistrationOrder,
                ringMacrosByEntry,
                cycleKind,
                byproductSupply,
                remainderSupply,
                freshStock,
                emittable,
                classVariants,
                keyIndex,
                denseKeyView,
                keyIndex == null ? null : denseStock(keyIndex, freshStock),
                multiplePaths,
                declineReason,
                craftingForTargetCount,
                rootRoutesCount);
        // Route selection depends only on the shared structure, so it carries over unchanged.
        fresh.routeSelection = routeSelection;
        fresh.supplyTruth = supplyTruth;
        return fresh;
    }

    public Set<AEKey> emittable() { return emittable; }
    public Map<AEKey, List<AEKey>> classVariants() { return classVariants; }
    @Nullable
    public KeyIndex keyIndex() { return keyIndex; }
    @Nullable
    public DenseKeyView denseKeyView() { return denseKeyView; }
    @Nullable
    public long[] denseStock() { return denseStock; }

    public boolean multiplePaths() { return multiplePaths; }
    @Nullable public String declineReason() { return declineReason; }
    /**
     * Computed lazily through ActiveRouteSelection.analyze(this) and stored on first call.
     */
    public ActiveRouteSelection.Selection routeSelection() {
        ActiveRouteSelection.Selection selection = routeSelection;
        if (selection == null) {
            selection = ActiveRouteSelection.analyze(this);
            routeSelection = selection;
        }
        return selection;
    }
    /**
     * A graph has declined exactly when a decline reason was supplied at construction.
     */
    public boolean hasDeclined() { return declineReason != null; }
    public int craftingForTargetCount() { return craftingForTargetCount; }
    public int rootRoutesCount() { return rootRoutesCount; }

    /**
     * Integer-id view over the key index: fuzzy-class member ids per key id and a bitset of
     * emittable key ids.
     */
    public record DenseKeyView(
            int[][] classMemberIdsByKeyId,
            long[] emittableBits) {
        /**
         * Keys that the index cannot resolve (lookup < 0) are skipped, and those key ids keep a
         * null class array. Class members, however, must all be indexed, or an
         * IllegalStateException is thrown.
         */
        private static DenseKeyView create(
                KeyIndex keyIndex,
                Map<AEKey, List<AEKey>> classVariants,
                Set<AEKey> emittable) {
            int size = keyIndex.size();
            int[][] classIds = new int[size][];
            // Keyed by list identity, so all keys mapped to the same List instance share one int[]
            // instead of each getting its own copy.
            IdentityHashMap<List<AEKey>, int[]> sharedClassIds = new IdentityHashMap<>();
            for (Map.Entry<AEKey, List<AEKey>> entry : classVariants.entrySet()) {
                int keyId = keyIndex.lookup(entry.getKey());
                if (keyId < 0) continue;
                List<AEKey> members = entry.getValue();
                int[] memberIds = sharedClassIds.get(members);
                if (memberIds == null) {
                    memberIds = new int[members.size()];
                    for (int x = 0; x < memberIds.length; x++) {
                        int memberId = keyIndex.lookup(members.get(x));
                        if (memberId < 0) throw new IllegalStateException("dense key view missing fuzzy member");
                        memberIds[x] = memberId;
                    }
                    sharedClassIds.put(members, memberIds);
                }
                classIds[keyId] = memberIds;
            }

            // One long holds 64 ids, rounded up. For example, 130 keys need 3 words, and id 70
            // sets bit 6 of word 1.
            long[] emittableBits = new long[(size + 63) >>> 6];
            for (AEKey key : emittable) {
                int id = keyIndex.lookup(key);
                if (id >= 0) {
                    emittableBits[id >>> 6] |= 1L << (id & 63);
                }
            }
            return new DenseKeyView(classIds, emittableBits);
        }

        /**
         * Returns false for negative ids and ids beyond the bitset instead of throwing.
         */
        public boolean isEmittable(int id) {
            return id >= 0
                    && (id >>> 6) < emittableBits.length
                    && (emittableBits[id >>> 6] & (1L << (id & 63))) != 0L;
        }

        @Nullable
        public int[] classMemberIds(int id) {
            // Returns null both for an out-of-range id and for a key with no fuzzy class.
            return id >= 0 && id < classMemberIdsByKeyId.length ? classMemberIdsByKeyId[id] : null;
        }
    }

    public record ByproductSupply(GraphPattern pattern, long amountPerCraft) {}
    public record RemainderSupply(GraphPattern pattern, long amountPerCraft) {}
}

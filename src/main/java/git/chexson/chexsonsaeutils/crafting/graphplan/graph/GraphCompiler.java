/*
 * Builds a crafting dependency graph for one target by walking the crafting service's pattern
 * lists recursively from that target. compile snapshots the network stock and checks a small LRU
 * cache keyed by service, provider-set tick, target and stock key set; a miss creates a one-shot
 * Compilation whose expand and compilePattern methods recurse over keys and patterns. build then
 * groups keys into variant classes, attaches fuzzy candidates, contracts cycles into ring macros,
 * and assembles ledgers and a pre-interned key index into a CraftGraph. A non-null string returned
 * by any step is a decline reason: it skips the later steps but still yields a graph that carries
 * the reason.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.me.service.CraftingService;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.KeyIndex;
import git.chexson.chexsonsaeutils.config.PlanningServerConfig;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;
import git.chexson.chexsonsaeutils.crafting.material.SlotAccount;
import git.chexson.chexsonsaeutils.crafting.memory.HeapPressure;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressContext;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressImpl;
import git.chexson.chexsonsaeutils.mixin.ae2.crafting.CraftingServiceProvidersTickAccessor;

import it.unimi.dsi.fastutil.objects.Object2ByteOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Compiles AE2's {@code ICraftingService.getCraftingFor} into a {@link CraftGraph} by a recursive
 * walk from a target key.
 *
 * <p><b>Caching.</b> Graphs are memoised against {@link CacheKey}, using the crafting service's
 * {@code providersTick} as the provider-set version, so any provider change misses the cache.
 * A cache hit is re-credited with the caller's current stock via {@link CraftGraph#withStock}.
 */
public final class GraphCompiler {
    /**
     * Used only by logSilentSkipReadout, which logs at info level once per uncached build.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static entry points and the shared cache, so it is never instantiated.
     */
    private GraphCompiler() {
    }

    /**
     * Compile the dependency graph that produces {@code target}, crediting {@code networkStock} as
     * free supply. {@code level} is passed to every {@code IInput.isValid} check and may be
     * {@code null}.
     */
    public static CraftGraph compile(ICraftingService craftingService, KeyCounter networkStock, AEKey target,
                                     @Nullable Level level) {
        // Snapshot the stock so the graph and this plan agree on supply amounts even if the
        // live counter changes.
        var stockSnapshot = new LinkedHashMap<AEKey, Long>(Math.max(16, networkStock.size()));
        // The LinkedHashMap keeps the counter's iteration order, so the snapshot's key set
        // iterates the same way in the cache key and in buildClassVariants.
        for (var entry : networkStock) {
            stockSnapshot.put(entry.getKey(), entry.getLongValue());
        }
        // Under low-memory mode, or when the heap is already under spill pressure, the cache is
        // released and the graph is built fresh, so no compiled graphs are held across calls.
        if (PlanningServerConfig.lowMemory() || HeapPressure.configured().sample().needsSpill(0L)) {
            // Clearing before compiling lets the cached graphs be collected while the new graph is
            // being built, and nothing is stored afterwards.
            releaseCache();
            return compileUncached(craftingService, stockSnapshot, target, level);
        }
        // A null key means the service is not an AE2 CraftingService; both cache blocks are then
        // skipped and every call compiles afresh.
        var key = cacheKey(craftingService, stockSnapshot.keySet(), target);
        if (key != null) {
            // Lookups on an access-ordered LinkedHashMap reorder its entries, so even get must run
            // under the lock.
            synchronized (GRAPH_CACHE) {
                var base = GRAPH_CACHE.get(key);
                if (base != null) {
                    // The cached base graph is shared by all hits; each caller gets its own view
                    // with its current stock amounts via withStock.
                    return base.withStock(stockSnapshot);
                }
            }
        }
        // The compile runs outside the lock, so two threads that miss the same key can both
        // compile; the later put replaces the earlier graph.
        var graph = compileUncached(craftingService, stockSnapshot, target, level);
        if (key != null) {
            synchronized (GRAPH_CACHE) {
                // A graph that carries a decline reason is cached as well, so the same target
                // stays declined until the tick, stock key set or target changes. A
                // CancellationException from compileUncached skips this put entirely.
                GRAPH_CACHE.put(key, graph);
            }
        }
        return graph;
    }

    // Access-ordered LRU holding at most four compiled graphs.
    private static final Map<CacheKey, CraftGraph> GRAPH_CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CacheKey, CraftGraph> eldest) {
            // Checked after each put: inserting a fifth graph evicts the least recently accessed
            // one, leaving four.
            return size() > 4;
        }
    };

    /** Drop every cached graph so they can be garbage collected. */
    public static void releaseCache() {
        // Same lock as compile, so a clear cannot interleave with a lookup or insert.
        synchronized (GRAPH_CACHE) {
            GRAPH_CACHE.clear();
        }
    }

    /** Graphs are reused only when the crafting service, its provider-set version, the target,
     * and the stock key-types are all unchanged. The stock-key set is defensively copied so the
     * key cannot be mutated after construction. */
    record CacheKey(ICraftingService craftingService, long providersTick, AEKey target,
                    Set<AEKey> stockKeys) {
        CacheKey {
            // Set equality ignores order, so two stocks with the same key types in a different
            // order produce equal keys; Set.copyOf also rejects null elements.
            stockKeys = Set.copyOf(stockKeys);
        }
    }

    // Stock amounts are not part of the key: withStock re-credits them per use.
    @Nullable
    private static CacheKey cacheKey(ICraftingService craftingService, Set<AEKey> stockKeys, AEKey target) {
        // Only real AE2 crafting services have a providers tick to version against; other
        // ICraftingService implementations skip caching.
        if (craftingService instanceof CraftingService service) {
            // The cast goes through a mixin accessor on CraftingService; the returned tick acts as
            // the provider-set version, so any provider change yields a new key and the old entry
            // ages out of the LRU.
            long tick = ((CraftingServiceProvidersTickAccessor) service)
                    .chexsonsaeutils$getCraftingProviders().getLastModifiedOnTick();
            return new CacheKey(service, tick, target, stockKeys);
        } else {
            return null;
        }
    }

    private static CraftGraph compileUncached(ICraftingService craftingService, Map<AEKey, Long> networkStock,
                                              AEKey target, @Nullable Level level) {
        // Each uncached compile gets a fresh Compilation, so memos, visited keys and counters
        // never leak between compiles.
        var c = new Compilation(craftingService, networkStock, level);
        long expandStart = System.nanoTime();
        String decline;
        try {
            // The target starts with an empty path, isTarget true so it is not reach-resolved, and
            // no parent slot.
            decline = c.expand(target, new LinkedHashSet<>(), true, null);
        } finally {
            c.publishProgress(); // flush the remaining progress even on a cancel/exception unwind
        }
        // Set only when expand returns normally; a cancel unwinds past this line and build never
        // runs.
        c.expandNanos = System.nanoTime() - expandStart;
        // build runs even when expand declined, so the returned graph always reports the reason
        // and diagnostics.
        return c.build(target, decline);
    }

    /**
     * Holds all mutable state of one compile. expand fills visited, producers, reachablePatterns
     * and rawPatternInputs; build then reads them and rewrites producers and rawPatternInputs in
     * finalizeFuzzyInputs. Instances are not shared between threads.
     */
    private static final class Compilation {
        // Maximum number of visited keys before the compile declines.
        private static final int MAX_KEYS = 65536;

        // Maximum number of fuzzy options a single input slot may expand to in finalizeFuzzyInputs.
        private static final int MAX_TEMPLATE_OPTIONS = 64;

        private final ICraftingService craftingService;
        // Stock snapshot taken by compile().
        private final Map<AEKey, Long> networkStock;
        // Level passed to every IInput.isValid check; may be null.
        @Nullable
        private final Level level;

        /**
         * Node key to its compiled patterns. Entries are put after all of a key's children are
         * expanded, so children appear before their parents.
         */
        private final Map<AEKey, List<GraphPattern>> producers = new LinkedHashMap<>();
        /**
         * Every provider returned for an expanded key, including ones later skipped, in first-seen
         * order with identity dedup through reachablePatternSet; RingContraction analyses this
         * list.
         */
        private final List<IPatternDetails> reachablePatterns = new ArrayList<>();
        private final Set<IPatternDetails> reachablePatternSet =
                Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Stays NONE when a decline prevents compileRingMacros from running.
         */
        private CraftGraph.CycleKind cycleKind = CraftGraph.CycleKind.NONE;
        // Raw pattern inputs (parallel to GraphPattern#inputs() order, which is the getInputs()
        // order), kept for building fuzzy extract candidates.
        private final Map<GraphPattern, IPatternDetails.IInput[]> rawPatternInputs = new IdentityHashMap<>();
        // Keys already expanded. Keyed by resolved node keys (resolveNodeKey results for inputs,
        // raw keys for targets).
        private final Set<AEKey> visited = new HashSet<>();
        // Progress sink of the current planning, may be null. Flushed every 256 visits.
        private final PlanningProgressImpl progress = PlanningProgressContext.current();
        /**
         * Visits counted since the last flush; reset to zero by publishProgress.
         */
        private int unpublishedProgress;

        /**
         * Flushes the batched count into the progress sink, or just drops it when no planning
         * context is active.
         */
        private void publishProgress() {
            if (progress != null) {
                progress.advance(unpublishedProgress);
            }
            unpublishedProgress = 0;
        }

        // Keys the crafting service can emit; they are leaves of the walk.
        private final Set<AEKey> emittable = new LinkedHashSet<>();
        // getCraftingFor size of the top-level target; -1 until the target is expanded.
        private int rootCraftingForCount = -1;
        /**
         * Counts keys that reached the provider lookup, i.e. neither revisited nor emittable;
         * reported as askedKeys.
         */
        private int expandedKeyCount;
        /**
         * Patterns silently skipped by the ancestor-path and empty-slot checks in compilePattern.
         */
        private int skippedPatternCount;
        // Silent-skip attribution: per cause, an event count and a bounded sample of keys.
        private final SilentSkipTally noProvider = new SilentSkipTally();
        private final SilentSkipTally ancestorOutput = new SilentSkipTally();
        private final SilentSkipTally emptySlot = new SilentSkipTally();
        private final SilentSkipTally ancestorInput = new SilentSkipTally();
        private final SilentSkipTally emittableGrab = new SilentSkipTally();
        private final SilentSkipTally zeroCandidate = new SilentSkipTally();
        // Total getCraftingFor entries returned along the walk.
        private long providerListHits;
        // Skip tiers recorded per key, bounded to SILENT_SKIP_ATTRITION_KEYS keys.
        private final LinkedHashMap<AEKey, LinkedHashSet<String>> keySkipTiers = new LinkedHashMap<>();
        // Per-phase build timing (nanos).
        private long expandNanos;
        private long classVariantsNanos;
        private long finalizeNanos;
        private long ringMacroNanos;
        private long stockNanos;
        // Per-compile memo of the stabilised getCraftingFor result.
        private final Map<AEKey, Collection<IPatternDetails>> craftingForMemo = new Object2ObjectOpenHashMap<>();
        // Per-compile canEmitFor memo: 0 unset, 1 emittable, -1 not emittable.
        private final Object2ByteOpenHashMap<AEKey> canEmitMemo = new Object2ByteOpenHashMap<>();
        /**
         * Assigned once in the constructor from the crafting service; resolveReachCandidate uses
         * it for its craftability test.
         */
        private ProviderPatternOrder.FuzzyClassView fuzzyClasses;

        /**
         * The first request for a key queries the service and stabilises the order; later requests
         * in this compile get the same collection, so expand and resolveReachCandidate see one
         * consistent provider list.
         */
        private Collection<IPatternDetails> craftingFor(AEKey key) {
            var cached = craftingForMemo.get(key);
            if (cached == null) {
                cached = ProviderPatternOrder.stabilized(craftingService, craftingService.getCraftingFor(key));
                craftingForMemo.put(key, cached);
            }
            return cached;
        }

        /**
         * Object2ByteOpenHashMap returns 0 for a missing key, which is why 0 means unset and the
         * answer is stored as 1 or -1.
         */
        private boolean canEmitFor(AEKey key) {
            byte cached = canEmitMemo.getByte(key);
            if (cached == 0) {
                cached = craftingService.canEmitFor(key) ? (byte) 1 : (byte) -1;
                canEmitMemo.put(key, cached);
            }
            return cached > 0;
        }

        private Compilation(ICraftingService craftingService, Map<AEKey, Long> networkStock, @Nullable Level level) {
            this.craftingService = craftingService;
            this.networkStock = networkStock;
            this.level = level;
            fuzzyClasses = ProviderPatternOrder.fuzzyClassView(craftingService);
        }

        /**
         * For an input key that is neither emittable nor craftable, picks the first reachable
         * alternative of the parent input. Returns {@code null} when the key itself should be used.
         */
        @Nullable
        private GraphInput.Candidate resolveReachCandidate(AEKey aeKey, @Nullable IPatternDetails.IInput parentInput) {
            // An emittable key is a leaf of the walk, so it is never swapped for an alternative.
            if (canEmitFor(aeKey)) {
                return null;
            }
            // Only a key with no patterns and a parent slot is replaced; a top-level key with no
            // parent slot is kept as it is.
            if (craftingFor(aeKey).isEmpty() && parentInput != null) {
                // Alternatives are the slot's possible inputs filtered by
                // SlotAccount.reachUniverse, using the fuzzy-class craftability test and the
                // slot's own validity check under the current level.
                var variants = SlotAccount.reachUniverse(parentInput.getPossibleInputs(),
                        fuzzyClasses::craftableClass, k -> parentInput.isValid(k, level));
                // The first returned variant and its per-firing amount become the candidate; with
                // none, the unreachable key itself is kept and later lands in the noProvider
                // tally.
                return variants.isEmpty() ? null : new GraphInput.Candidate(variants.get(0).key(),
                        variants.get(0).amountPerFiring());
            }
            return null;
        }

        /** Key-only view of {@link #resolveReachCandidate} for dedup and expansion recursion. */
        private AEKey resolveNodeKey(AEKey aeKey, @Nullable IPatternDetails.IInput parentInput) {
            // Expansion dedup and recursion use this same resolution, so the visited key and the
            // GraphInput key of a slot agree.
            var candidate = resolveReachCandidate(aeKey, parentInput);
            return candidate == null ? aeKey : candidate.key();
        }

        // True when the candidate is on the ancestor path and is not the key being expanded.
        private static boolean onAncestorPath(LinkedHashSet<AEKey> path, AEKey key, AEKey patternCandidate) {
            // The key being expanded is excluded because it is already on the path. Example:
            // expanding X with path {T, X}, a pattern outputting X and T is skipped because of T,
            // while one outputting only X is not.
            return !patternCandidate.equals(key) && path.contains(patternCandidate);
        }

        @Nullable
        private String expand(AEKey aeKey, LinkedHashSet<AEKey> pathKeys, boolean isTarget,
                              @Nullable IPatternDetails.IInput parentInput) {
            // Checked on every call, so a cancel is noticed within one key; the exception unwinds
            // through compileUncached's finally and out of compile without caching anything.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Planning compilation cancelled");
            }
            // Targets pass raw; inputs resolve to the node key they expand under.
            var aeKeySelf = isTarget ? aeKey : resolveNodeKey(aeKey, parentInput);
            // Dedup covers both shared inputs and cycles, since every key on the current path is
            // already visited; a revisit returns null and never declines.
            if (!visited.add(aeKeySelf)) {
                return null;
            }

            // Progress is published in batches of 256 visits to keep calls to the sink rare.
            if (++unpublishedProgress >= 256) {
                publishProgress();
            }
            // Checked after the add, so the 65537th distinct key declines while still counting as
            // visited.
            if (visited.size() > MAX_KEYS) {
                return "graph too large (more than " + MAX_KEYS + " keys)";
            }
            // Emittable keys get no producers entry; they are collected into the emittable set
            // instead.
            if (canEmitFor(aeKeySelf)) {
                emittable.add(aeKeySelf);
                emittableGrab.record(aeKeySelf, null);
                return null;
            }

            var providers = craftingFor(aeKeySelf);
            // compileRingMacros also expands with isTarget true and overwrites this, which is why
            // it saves and restores the value.
            if (isTarget) {
                rootCraftingForCount = providers.size();
            }
            expandedKeyCount++;
            providerListHits += providers.size();
            if (GraphDiagnostics.traceActive()) {
                GraphDiagnostics.trace("expand key=%s emittable=%s getCraftingFor=%d topLevel=%s", aeKeySelf,
                        canEmitFor(aeKeySelf), providers.size(), isTarget);
            }
            // A key with no patterns is a silent skip rather than a decline: it simply has no
            // producers entry.
            if (providers.isEmpty()) {
                noProvider.record(aeKeySelf, null);
                noteSkipTier(aeKeySelf, "noProvider");
                zeroCandidate.recordEntry(foldKeyToken(String.valueOf(aeKeySelf)) + ",pats=0,via=" + skipTierToken(aeKeySelf));
                return null;
            }
            // Providers are registered before any is compiled, so skipped and declined patterns
            // still reach ring analysis.
            for (var provider : providers) {
                if (reachablePatternSet.add(provider)) {
                    reachablePatterns.add(provider);
                }
            }

            var compiled = new ArrayList<GraphPattern>(providers.size());

            // Pushing the key lets compilePattern's ancestor checks and its children see it; the
            // finally pops it even on a decline or exception so the shared path stays balanced.
            // The same set serves as pathKeys and childPath.
            pathKeys.add(aeKeySelf);
            try {
                for (var provider : providers) {
                    // null means either compiled or silently skipped; only a compiled pattern
                    // grows the list.
                    String decline = compilePattern(provider, aeKeySelf, pathKeys, pathKeys, compiled);
                    if (decline != null) {
                        // One structurally-invalid pattern aborts the whole compile.
                        return decline;
                    }
                }
            } finally {
                pathKeys.remove(aeKeySelf);
            }
            // When every provider was skipped, the key gets no producers entry and is tallied as a
            // zero-candidate key with its provider count.
            if (!compiled.isEmpty()) {
                producers.put(aeKeySelf, compiled);
            } else {
                zeroCandidate.recordEntry(foldKeyToken(String.valueOf(aeKeySelf)) + ",pats=" + providers.size()
                        + ",via=" + skipTierToken(aeKeySelf));
            }
            return null;
        }

        /**
         * Three phases: silent skip checks, then validation that turns each slot into a GraphInput
         * with a mode, then recursion into each slot's primary key. Skips return null without
         * adding a pattern; a structural problem returns a decline string.
         */
        @Nullable
        private String compilePattern(IPatternDetails provider, AEKey aeKeySelf,
                                      LinkedHashSet<AEKey> pathKeys, LinkedHashSet<AEKey> childPath,
                                      List<GraphPattern> compiled) {
            var outputs = provider.getOutputs();
            var rawInputs = provider.getInputs();
            var outputCounts = outputAmountsOf(outputs);
            // Resolve each slot's possibles once and reuse them for the skip checks, the build and
            // the child recursion.
            var possiblesBySlot = new GenericStack[rawInputs.length][];
            // getPossibleInputs is called once per slot; the skip checks, the input build and the
            // child recursion all read this array.
            for (int slot = 0; slot < rawInputs.length; slot++) {
                possiblesBySlot[slot] = rawInputs[slot].getPossibleInputs();
            }
            // Skip patterns that output a key already on the ancestor path.
            for (var out : outputs) {
                // Returning at the first offending output skips the whole pattern, not just that
                // output.
                if (onAncestorPath(pathKeys, aeKeySelf, out.what())) {
                    skippedPatternCount++;
                    ancestorOutput.record(aeKeySelf, provider);
                    noteSkipTier(aeKeySelf, "ancestorOutput");
                    if (GraphDiagnostics.traceActive()) {
                        GraphDiagnostics.trace("compilePattern SKIP key=%s pattern=%s reason=output-on-path output=%s",
                                aeKeySelf, provider.getDefinition(), out.what());
                    }
                    return null;
                }
            }

            // Skip patterns with an empty slot, or whose primary input is on the ancestor path
            // without being produced by the pattern itself.
            for (int slot = 0; slot < rawInputs.length; slot++) {
                GenericStack[] possibles = possiblesBySlot[slot];
                // A slot whose array is empty or starts with null has no primary and cannot be
                // satisfied.
                GenericStack primary = possibles.length == 0 ? null : possibles[0];
                if (primary == null) {
                    skippedPatternCount++;
                    emptySlot.record(aeKeySelf, provider);
                    noteSkipTier(aeKeySelf, "emptySlot");
                    if (GraphDiagnostics.traceActive()) {
                        GraphDiagnostics.trace("compilePattern SKIP key=%s pattern=%s reason=null-primary-input",
                                aeKeySelf, provider.getDefinition());
                    }
                    return null;
                }
                // An ancestor input is allowed when the pattern also outputs it. Example:
                // expanding X with path {T, X}, a slot whose primary is T passes if the pattern
                // outputs T, and is skipped otherwise.
                if (onAncestorPath(pathKeys, aeKeySelf, primary.what()) && outputCounts.getOrDefault(primary.what(), 0L) <= 0L) {
                    skippedPatternCount++;
                    ancestorInput.record(aeKeySelf, provider);
                    noteSkipTier(aeKeySelf, "ancestorInput");
                    if (GraphDiagnostics.traceActive()) {
                        GraphDiagnostics.trace("compilePattern SKIP key=%s pattern=%s reason=input-on-path input=%s",
                                aeKeySelf, provider.getDefinition(), primary.what());
                    }
                    return null;
                }
            }
            // The pattern came from the provider list of aeKeySelf; if it does not output that key
            // at a positive amount, the compile declines.
            long outAmt = outputCounts.getOrDefault(aeKeySelf, 0L);
            if (outAmt <= 0) {
                return "no output for " + aeKeySelf + " on pattern " + provider.getDefinition();
            }
            var inputs = new ArrayList<GraphInput>(rawInputs.length);
            // Per-key amount consumed by inputs that the pattern also outputs.
            Map<AEKey, Long> selfConsumed = new HashMap<>();
            // Remainder mode per remainder key; one key may not mix modes.
            Map<AEKey, GraphInput.Mode> remainderModes = new HashMap<>();
            var resolvedKeys = new ArrayList<AEKey>(rawInputs.length);
            for (int slot = 0; slot < rawInputs.length; slot++) {
                var input = rawInputs[slot];
                GenericStack[] possibles = possiblesBySlot[slot];
                if (possibles.length == 0 || possibles[0] == null) {
                    return "empty input on pattern " + provider.getDefinition();
                }
                var primary = possibles[0];
                long mult = input.getMultiplier();
                long inAmt = primary.amount();
                // Both the multiplier and the primary amount must be positive, so the consumed
                // amount per craft is at least one.
                if (mult <= 0 || inAmt <= 0) {
                    return "non-positive input size on pattern " + provider.getDefinition();
                }
                AEKey probeKey = primary.what();
                AEKey remainderKey = null;
                GraphInput.Mode mode;
                // A non-null remaining key means the slot leaves something behind after crafting,
                // which decides between FINITE_USE and RETURNED.
                AEKey remaining = input.getRemainingKey(probeKey);
                if (remaining != null) {
                    // A slot that leaves a remainder cannot be fed by an emitter.
                    if (canEmitFor(probeKey)) {
                        return "emittable circular input " + probeKey + " on pattern " + provider.getDefinition();
                    }
                    // A different remainder is FINITE_USE; the same key back is RETURNED, unless
                    // the pattern also outputs that key, which declines.
                    if (!remaining.equals(probeKey)) {
                        mode = GraphInput.Mode.FINITE_USE;
                        remainderKey = remaining;
                    } else if (outputCounts.getOrDefault(probeKey, 0L) > 0L) {
                        return "container and self-output on pattern " + provider.getDefinition();
                    } else {
                        mode = GraphInput.Mode.RETURNED;
                        remainderKey = probeKey;
                    }
                    // One remainder key must keep one mode across slots. Example: slot 1 turns A
                    // into remainder R (FINITE_USE) and slot 2 returns R itself (RETURNED), so the
                    // second putIfAbsent finds FINITE_USE and declines.
                    var previousMode = remainderModes.putIfAbsent(remainderKey, mode);
                    if (previousMode != null && previousMode != mode) {
                        return "mixed remainder kinds for " + remainderKey + " on pattern " + provider.getDefinition();
                    }
                } else if (outputCounts.getOrDefault(probeKey, 0L) > 0L) {
                    if (canEmitFor(probeKey)) {
                        return "emittable circular input " + probeKey + " on pattern " + provider.getDefinition();
                    }
                    // With both factors positive, inAmt * mult overflows exactly when inAmt
                    // exceeds Long.MAX_VALUE / mult, so the test runs before multiplying.
                    if (inAmt > Long.MAX_VALUE / mult) {
                        return "catalyst input overflow on pattern " + provider.getDefinition();
                    }
                    long consumedAmt = inAmt * mult;
                    Long mergedOrNull = selfConsumed.get(probeKey);
                    // Guards the running sum when several slots consume the same catalyst key.
                    if (mergedOrNull != null && mergedOrNull > Long.MAX_VALUE - consumedAmt) {
                        return "catalyst input overflow on pattern " + provider.getDefinition();
                    }
                    selfConsumed.merge(probeKey, consumedAmt, Long::sum);
                    mode = GraphInput.Mode.CONSUMED_RETURNING;
                } else {
                    mode = GraphInput.Mode.NORMAL;
                }
                // Resolved after the mode is chosen, because only NORMAL inputs may be substituted
                // by a reachable alternative.
                var reach = resolveReachCandidate(probeKey, input);
                AEKey nodeKey = reach == null ? probeKey : reach.key();
                long nodeAmountPerCraft = reach == null ? inAmt : reach.amount();
                if (mode != GraphInput.Mode.NORMAL && !nodeKey.equals(probeKey)) {
                    return "fuzzy circular input " + probeKey + " on pattern " + provider.getDefinition();
                }
                // childPath already holds aeKeySelf, so a slot naming the key being crafted is
                // selfBlocked too.
                boolean selfBlocked = childPath.contains(nodeKey);
                resolvedKeys.add(nodeKey);
                // Extract candidates and valid variants stay null here; finalizeFuzzyInputs fills
                // them in later.
                inputs.add(new GraphInput(nodeKey, nodeAmountPerCraft, mult, mode, remainderKey, null, null, selfBlocked));
            }

            // A catalyst must be returned at least in the amount it consumes.
            for (var en : selfConsumed.entrySet()) {
                // Example: a slot consumes 2 of C per craft while the pattern outputs 1 C, so 1 <
                // 2 and the compile declines.
                if (outputCounts.getOrDefault(en.getKey(), 0L) < en.getValue()) {
                    return "net-consuming catalyst %s on pattern %s".formatted(
                            en.getKey(), provider.getDefinition());
                }
            }

            var g = new GraphPattern(provider, aeKeySelf, outAmt, List.copyOf(outputs), List.copyOf(inputs));
            // Added before the children are expanded; a decline from a child still aborts the
            // whole compile.
            compiled.add(g);
            // Kept by identity so finalizeFuzzyInputs and buildClassVariants can reach each slot's
            // raw IInput by index.
            rawPatternInputs.put(g, rawInputs);

            for (int i = 0; i < rawInputs.length; i++) {
                var input = rawInputs[i];
                var slotPossibles = possiblesBySlot[i];
                // The raw primary is passed, not the node key; expand resolves it again through
                // resolveNodeKey with this slot as the parent.
                AEKey possible = slotPossibles[0].what();

                String decline = expand(possible, childPath, false, input);
                if (decline != null) {
                    return decline;
                }
            }
            return null;
        }

        /**
         * Output amounts per key, excluding non-positive amounts and null keys. Sums saturate at
         * {@code Long.MAX_VALUE}.
         */
        private static Map<AEKey, Long> outputAmountsOf(List<GenericStack> outputs) {
            // Example: outputs A 2, A 3 and B 0 give {A=5}; B is dropped because its amount is not
            // positive.
            var out = new HashMap<AEKey, Long>();
            for (var o : outputs) {
                if (o.amount() <= 0 || o.what() == null) {
                    continue;
                }
                long prev = out.getOrDefault(o.what(), 0L);
                // A sum that would pass Long.MAX_VALUE is clamped to it instead of wrapping
                // negative.
                if (prev > Long.MAX_VALUE - o.amount()) {
                    out.put(o.what(), Long.MAX_VALUE);
                } else {
                    out.put(o.what(), prev + o.amount());
                }
            }
            return out;
        }

        /**
         * Groups keys by getPrimaryKey into classes drawn from relevant stock, pattern outputs,
         * slot possibles, remainders and visited keys; each class with two or more members maps
         * every member to one shared ordered list.
         */
        private Map<AEKey, List<AEKey>> buildClassVariants() {
            var classes = new LinkedHashMap<Object, Set<AEKey>>();
            // Only stock keys whose primary key appears in a compiled pattern join a class.
            var relevantPrimaries = new HashSet<Object>();
            // Primary keys named by any compiled output or slot possible decide which stock keys
            // may join a class.
            for (var patterns : producers.values()) {
                for (var pattern : patterns) {
                    for (var output : pattern.allOutputs()) {
                        relevantPrimaries.add(output.what().getPrimaryKey());
                    }
                }
            }
            for (var raws : rawPatternInputs.values()) {
                for (var input : raws) {
                    for (var p : input.getPossibleInputs()) {
                        if (p != null) {
                            relevantPrimaries.add(p.what().getPrimaryKey());
                        }
                    }
                }
            }
            // Stock keys whose primary key no pattern mentions are left out, so unrelated stock
            // adds no variants.
            for (var key : networkStock.keySet()) {
                if (!relevantPrimaries.contains(key.getPrimaryKey())) {
                    continue;
                }
                classes.computeIfAbsent(key.getPrimaryKey(), k -> new LinkedHashSet<>()).add(key);
            }
            for (var patterns : producers.values()) {
                for (var pattern : patterns) {
                    for (var output : pattern.allOutputs()) {
                        classes.computeIfAbsent(output.what().getPrimaryKey(), k -> new LinkedHashSet<>()).add(output.what());
                    }
                }
            }
            for (var raw : rawPatternInputs.entrySet()) {
                var pattern = raw.getKey();
                var inputs = raw.getValue();
                for (int inputIndex = 0; inputIndex < inputs.length; inputIndex++) {
                    var input = inputs[inputIndex];
                    for (var p : input.getPossibleInputs()) {
                        if (p != null) {
                            classes.computeIfAbsent(p.what().getPrimaryKey(), k -> new LinkedHashSet<>()).add(p.what());
                        }
                    }
                    // Every pattern stored in rawPatternInputs passed the empty-slot checks, so
                    // each slot has an element at index 0.
                    var primary = input.getPossibleInputs()[0];
                    if (primary != null) {
                        AEKey remainder = null;
                        // The remainder is taken from the compiled input when it has one at this
                        // index, otherwise recomputed from the raw slot.
                        if (pattern != null && inputIndex < pattern.inputs().size()) {
                            remainder = pattern.inputs().get(inputIndex).remainderKey();
                        } else {
                            remainder = input.getRemainingKey(primary.what());
                        }
                        if (remainder != null) {
                            classes.computeIfAbsent(remainder.getPrimaryKey(), k -> new LinkedHashSet<>()).add(remainder);
                        }
                    }
                }
            }
            // visited includes reach-resolved node keys and emittable keys, so they join their
            // classes too.
            for (var key : visited) {
                classes.computeIfAbsent(key.getPrimaryKey(), k -> new LinkedHashSet<>()).add(key);
            }

            var result = new HashMap<AEKey, List<AEKey>>();
            for (var entry : classes.entrySet()) {
                // Singleton classes are dropped, so containsKey on the result means the key has at
                // least one sibling.
                if (entry.getValue().size() <= 1) {
                    continue;
                }
                var ordered = new ArrayList<>(entry.getValue());
                // Higher fuzzy search value sorts first; ties fall back to ascending hashCode.
                // Example: values 5, 9, 5 give the 9 first, then the two 5s by hashCode.
                ordered.sort((a, b) -> {
                    int first = Integer.compare(b.getFuzzySearchValue(), a.getFuzzySearchValue());
                    if (first != 0) {
                        return first;
                    }
                    return Long.compare(a.hashCode(), b.hashCode());
                });
                // Every member of a class shares the same list instance.
                var immutable = List.copyOf(ordered);
                for (var key : ordered) {
                    result.put(key, immutable);
                }
            }
            // The returned map is immutable; build later copies it into a fast map for the graph.
            return Map.copyOf(result);
        }

        /**
         * Gives each compiled input its raw possibles as extract candidates plus the set of keys
         * valid for the slot, and rebuilds only the patterns whose inputs changed. Returns a
         * decline string when a slot has too many options or a non-NORMAL input is not pinned to
         * its own key.
         */
        @Nullable
        private String finalizeFuzzyInputs(Map<AEKey, List<AEKey>> classVariants) {
            // Rebuilt patterns are new identities, so the raw-input map is rebuilt alongside.
            var prevRaw = new IdentityHashMap<GraphPattern, IPatternDetails.IInput[]>(rawPatternInputs);
            var nextRaw = new IdentityHashMap<GraphPattern, IPatternDetails.IInput[]>();
            for (var e : producers.entrySet()) {
                List<GraphPattern> patterns = e.getValue();
                List<GraphPattern> next = new ArrayList<>(patterns.size());
                boolean changed = false;
                for (var pattern : patterns) {
                    // Every compiled pattern was stored at compile time, so the lookup finds it.
                    var raw = prevRaw.get(pattern);
                    List<GraphInput> inputs = new ArrayList<>(pattern.inputs().size());
                    boolean patternChanged = false;
                    for (int i = 0; i < pattern.inputs().size(); i++) {
                        var input = pattern.inputs().get(i);
                        // Raw slots and compiled inputs share the getInputs order, so index i
                        // matches on both sides.
                        var rawInput = raw[i];
                        // Fast-path: a single valid NORMAL possible that equals the input key and
                        // has no class variants needs no fuzzy candidates.
                        var possibles = rawInput.getPossibleInputs();
                        if (possibles.length == 1 && possibles[0] != null
                                && input.mode() == GraphInput.Mode.NORMAL
                                && !classVariants.containsKey(possibles[0].what())
                                && possibles[0].what().equals(input.key())
                                && rawInput.isValid(input.key(), level)) {
                            inputs.add(input);
                            continue;
                        }
                        List<GraphInput.Candidate> fuzzyCandidates = new ArrayList<>();
                        Set<AEKey> validVariants = null;
                        // Counts one option for a possible without a class and one per class
                        // member otherwise. Example: possibles A (class of 3) and B (no class)
                        // give 4.
                        int combinationCount = 0;
                        for (var possible : rawInput.getPossibleInputs()) {
                            if (possible == null) {
                                continue;
                            }
                            fuzzyCandidates.add(new GraphInput.Candidate(possible.what(), possible.amount()));
                            var variants = classVariants.get(possible.what());
                            if (variants == null) {
                                combinationCount++;
                                if (rawInput.isValid(possible.what(), level)) {
                                    validVariants = add(validVariants, possible.what());
                                }
                                continue;
                            }
                            for (var variant : variants) {
                                combinationCount++;
                                if (rawInput.isValid(variant, level)) {
                                    validVariants = add(validVariants, variant);
                                }
                            }
                        }
                        // More than 64 options in one slot declines the compile.
                        if (combinationCount > MAX_TEMPLATE_OPTIONS) {
                            return "fuzzy combination too large on pattern %s slot %d key %s options %d"
                                    .formatted(pattern.source().getDefinition(), i, input.key(), combinationCount);
                        }
                        // A non-NORMAL input must have exactly one valid key, and it must be the
                        // input key itself.
                        if (input.mode() != GraphInput.Mode.NORMAL
                                && (validVariants == null || validVariants.size() != 1
                                || !validVariants.contains(input.key()))) {
                            return "fuzzy circular input %s on pattern %s".formatted(
                                    input.key(), pattern.source().getDefinition());
                        }
                        // A single candidate whose only valid variant is the input key adds no
                        // freedom, so both descriptors are dropped.
                        if (fuzzyCandidates.size() == 1 && validVariants != null
                                && validVariants.size() == 1
                                && validVariants.contains(input.key())) {
                            fuzzyCandidates = null;
                            validVariants = null;
                        } else {
                            // Copies make the descriptors immutable; a slot with no valid variants
                            // gets an empty set rather than null.
                            fuzzyCandidates = List.copyOf(fuzzyCandidates);
                            validVariants = validVariants == null ? Set.of() : Set.copyOf(validVariants);
                        }
                        var finalized = new GraphInput(
                                input.key(), input.amountPerCraft(), input.multiplier(),
                                input.mode(), input.remainderKey(), fuzzyCandidates, validVariants,
                                input.selfBlocked());
                        // GraphInput equality decides whether the pattern must be rebuilt.
                        patternChanged |= !finalized.equals(input);
                        inputs.add(finalized);
                    }
                    // An unchanged pattern keeps its identity, so references to it elsewhere stay
                    // valid.
                    var out = patternChanged
                            ? new GraphPattern(pattern.source(), pattern.outputKey(), pattern.outputPerCraft(),
                            pattern.allOutputs(), List.copyOf(inputs))
                            : pattern;
                    changed |= patternChanged;
                    next.add(out);
                    // Every pattern, rebuilt or not, is recorded under its current identity.
                    nextRaw.put(out, raw);
                }
                if (changed) {
                    // Replacing the value of an existing key is not a structural change, so the
                    // entry-set iteration stays valid.
                    producers.put(e.getKey(), next);
                }
            }
            // The map is final, so it is cleared and refilled rather than replaced.
            rawPatternInputs.clear();
            rawPatternInputs.putAll(nextRaw);
            return null;
        }

        /**
         * RingContraction analyses all reachable patterns into ring macros grouped by entry key.
         * Every macro's startup seeds and net inputs must then expand without declining; any macro
         * that fails is removed and the cycle kind becomes UNSUPPORTED_CYCLE.
         */
        private void compileRingMacros(Map<AEKey, List<RingMacro>> macrosByEntry) {
            var analysis = RingContraction.analyzePatterns(reachablePatterns);
            cycleKind = analysis.cycleKind();
            for (var macro : analysis.macros()) {
                macrosByEntry.computeIfAbsent(macro.entryKey(), key -> new ArrayList<>()).add(macro);
            }
            var allMacros = new ArrayList<RingMacro>();
            macrosByEntry.values().forEach(allMacros::addAll);
            // Macros whose startup seeds or net inputs cannot be compiled are removed.
            boolean pruned = false;
            var declinedRoots = new HashMap<AEKey, String>();
            // Expanding seeds with isTarget true overwrites the root count, so it is saved here
            // and restored once all macros are checked.
            int savedRootCraftingForCount = rootCraftingForCount;
            for (var macro : allMacros) {
                String reason = null;
                for (var seed : macro.startupSeeds().entrySet()) {
                    // Seeds and net inputs are expanded as fresh roots with an empty path. Keys
                    // already visited return null at once, so only new keys add producers; a key
                    // whose earlier expansion declined here returns that same reason again.
                    reason = declinedRoots.computeIfAbsent(seed.getKey(),
                            k -> expand(k, new LinkedHashSet<>(), true, null));
                    // The cached reason stays bare; only this macro's message gains the seed
                    // prefix.
                    if (reason != null) {
                        reason = "startupSeed " + seed.getKey() + ": " + reason;
                        break;
                    }
                }
                if (reason == null) {
                    for (var stack : macro.netInputs()) {
                        reason = declinedRoots.computeIfAbsent(stack.getKey(),
                                k -> expand(k, new LinkedHashSet<>(), true, null));
                        if (reason != null) {
                            reason = "netInput " + stack.getKey() + ": " + reason;
                            break;
                        }
                    }
                }
                if (reason != null) {
                    GraphDiagnostics.log("RING_MACRO pruned entry=%s reason=%s", macro.entryKey(), reason);
                    // Pruning one macro leaves the other macros on the same entry key in place.
                    pruneMacro(macrosByEntry, macro);
                    pruned = true;
                }
            }
            rootCraftingForCount = savedRootCraftingForCount;
            if (pruned) {
                cycleKind = CraftGraph.CycleKind.UNSUPPORTED_CYCLE;
            }
        }

        /**
         * Removes the macro by identity; when it was the last one, the entry key is dropped
         * entirely.
         */
        private static void pruneMacro(Map<AEKey, List<RingMacro>> macrosByEntry, RingMacro target) {
            var macros = macrosByEntry.get(target.entryKey());
            if (macros != null) {
                var retained = macros.stream().filter(candidate -> candidate != target).toList();
                if (retained.isEmpty()) {
                    macrosByEntry.remove(target.entryKey());
                } else {
                    macrosByEntry.put(target.entryKey(), retained);
                }
            }
        }

        /**
         * The set is created only on the first valid variant, so a slot with none stays null.
         */
        private static Set<AEKey> add(@Nullable Set<AEKey> values, AEKey value) {
            if (values == null) {
                values = new HashSet<>();
            }
            values.add(value);
            return values;
        }

        // Maximum number of sample entries kept per silent-skip cause.
        private static final int SILENT_SKIP_SAMPLE_CAP = 4;
        // Maximum number of keys tracked in keySkipTiers.
        private static final int SILENT_SKIP_ATTRITION_KEYS = 64;

        /**
         * Event count and bounded sample for one silent-skip cause.
         */
        private static final class SilentSkipTally {
            /**
             * Every event is counted, while samples stop at four distinct entries; a repeated
             * entry does not fill the sample.
             */
            private long events;
            private final LinkedHashSet<String> samples = new LinkedHashSet<>();

            void record(AEKey key, @Nullable IPatternDetails pattern) {
                events++;
                if (samples.size() >= SILENT_SKIP_SAMPLE_CAP) {
                    return;
                }
                var entry = new StringBuilder(foldKeyToken(String.valueOf(key)));
                if (pattern != null) {
                    entry.append(',').append(foldKeyToken(String.valueOf(pattern.getDefinition())));
                }
                samples.add(entry.toString());
            }

            /** Records an event with a pre-built sample entry. */
            void recordEntry(String entry) {
                events++;
                if (samples.size() < SILENT_SKIP_SAMPLE_CAP) {
                    samples.add(entry);
                }
            }

            /** {@code sampled/events} cell. */
            String cell() {
                // Example: four samples out of 17 events give "4/17".
                return samples.size() + "/" + events;
            }

            String samplesCell() {
                return String.join("/", samples);
            }
        }

        /**
         * Only the first 64 keys are tracked, but a tracked key still gains new tiers after that
         * limit is reached.
         */
        private void noteSkipTier(AEKey key, String tier) {
            var tiers = keySkipTiers.get(key);
            if (tiers == null) {
                if (keySkipTiers.size() >= SILENT_SKIP_ATTRITION_KEYS) {
                    return;
                }
                tiers = new LinkedHashSet<>();
                keySkipTiers.put(key, tiers);
            }
            tiers.add(tier);
        }

        private String skipTierToken(AEKey key) {
            var tiers = keySkipTiers.get(key);
            // An untracked key reads "NA"; tiers noProvider then emptySlot read
            // "noProvider.emptySlot".
            return tiers == null || tiers.isEmpty() ? "NA" : foldKeyToken(String.join(".", tiers));
        }

        /** Replaces whitespace so the token fits the whitespace-delimited readout line. */
        private static String foldKeyToken(String key) {
            // The regex matches each whitespace character, so "a b" becomes "a_b".
            return key.replaceAll("\\s", "_");
        }

        private void logSilentSkipReadout(AEKey target) {
            // askedKeys is expandedKeyCount and admit is providerListHits, the total number of
            // provider entries seen.
            LOGGER.info(
                    "Graph compiler silent-skip readout: target={} askedKeys={} zeroCandidateKeys={} noProvider={} emittable={} ancestorOutput={} emptySlot={} ancestorInput={} admit={} host=NA zeroCandidateSamples=[{}] noProviderSamples=[{}] emittableSamples=[{}] ancestorOutputSamples=[{}] emptySlotSamples=[{}] ancestorInputSamples=[{}]",
                    foldKeyToken(String.valueOf(target)),
                    expandedKeyCount,
                    zeroCandidate.cell(),
                    noProvider.cell(),
                    emittableGrab.cell(),
                    ancestorOutput.cell(),
                    emptySlot.cell(),
                    ancestorInput.cell(),
                    providerListHits,
                    zeroCandidate.samplesCell(),
                    noProvider.samplesCell(),
                    emittableGrab.samplesCell(),
                    ancestorOutput.samplesCell(),
                    emptySlot.samplesCell(),
                    ancestorInput.samplesCell());
        }

        /**
         * Post-processing runs in a fixed order: class variants always, fuzzy inputs and ring
         * macros only while no decline is set, then ledgers, logs and the key index. A decline
         * from an earlier step suppresses every later optional step.
         */
        private CraftGraph build(AEKey target, @Nullable String decline) {
            long t;
            // The stock map is used as is; no copy is made.
            Map<AEKey, Long> stockSnapshot = networkStock;
            // No stock step runs here, so the stock timing is always logged as zero.
            stockNanos = 0L;
            t = System.nanoTime();
            // Built even for a declined graph, so the graph always carries its variant map.
            var variantsOf = buildClassVariants();
            classVariantsNanos = System.nanoTime() - t;
            if (decline == null) {
                t = System.nanoTime();
                decline = finalizeFuzzyInputs(variantsOf);
                finalizeNanos = System.nanoTime() - t;
            }
            var ringMacros = new LinkedHashMap<AEKey, List<RingMacro>>();
            if (decline == null) {
                t = System.nanoTime();
                compileRingMacros(ringMacros);
                ringMacroNanos = System.nanoTime() - t;
            }
            t = System.nanoTime();
            var sourceToPattern = new HashMap<IPatternDetails, GraphPattern>();
            var byproductsByKey = new HashMap<AEKey, List<CraftGraph.ByproductSupply>>();
            var remLedgerByKey = new HashMap<AEKey, List<CraftGraph.RemainderSupply>>();
            boolean ambiguous = false;

            if (decline == null) {
                for (var patterns : producers.values()) {
                    // Any key with more than one compiled pattern marks the graph as ambiguous.
                    if (patterns.size() > 1) {
                        ambiguous = true;
                    }
                    for (var pattern : patterns) {
                        sourceToPattern.put(pattern.source(), pattern);
                        for (var out : pattern.allOutputs()) {
                            // Only outputs other than the pattern's main output count as byproducts.
                            if (!out.what().equals(pattern.outputKey())) {
                                byproductsByKey.computeIfAbsent(out.what(), k -> new ArrayList<>())
                                        .add(new CraftGraph.ByproductSupply(pattern, out.amount()));
                            }
                        }

                        for (var input : pattern.inputs()) {
                            // Only FINITE_USE inputs feed the remainder ledger, once per pattern,
                            // keyed by the remainder and carrying the slot multiplier.
                            if (input.mode() == GraphInput.Mode.FINITE_USE) {
                                remLedgerByKey.computeIfAbsent(input.remainderKey(), k -> new ArrayList<>())
                                        .add(new CraftGraph.RemainderSupply(pattern, input.multiplier()));
                            }
                        }
                    }
                }
            }
            int rootProducers = producers.getOrDefault(target, List.of()).size();
            // Root routes count both the direct patterns and the ring macros that enter at the
            // target.
            int rootCandidates = rootProducers + ringMacros.getOrDefault(target, List.of()).size();
            GraphDiagnostics.log("build target=%s decline=%s craftingForTarget=%d rootProducers=%d rootRoutes=%d totalProducerKeys=%d expandedKeys=%d skippedPatterns=%d expandMs=%d classVariantsMs=%d finalizeMs=%d ringMacroMs=%d stockMs=%d assembleMs=%d",
                    target, decline, rootCraftingForCount, rootProducers, rootCandidates, producers.size(),
                    expandedKeyCount, skippedPatternCount,
                    expandNanos / 1_000_000, classVariantsNanos / 1_000_000, finalizeNanos / 1_000_000,
                    ringMacroNanos / 1_000_000, stockNanos / 1_000_000,
                    (System.nanoTime() - t) / 1_000_000);
            logSilentSkipReadout(target);
            // Key ids are only pre-assigned for a graph that compiled without a decline.
            var index = decline == null
                    ? preassignKeyIndex(target, producers, variantsOf, ringMacros, emittable) : null;
            // The maps are copied into fast hash maps, the reachable list into an immutable list,
            // and the emittable set into an ObjectOpenHashSet.
            return new CraftGraph(target, fastMap(producers), fastMap(sourceToPattern),
                    List.copyOf(reachablePatterns), fastMap(ringMacros), cycleKind, fastMap(byproductsByKey),
                    fastMap(remLedgerByKey), stockSnapshot, new ObjectOpenHashSet<>(emittable),
                    fastMap(variantsOf), index, ambiguous, decline, rootCraftingForCount, rootCandidates);
        }

        /**
         * Interns every AEKey the finished graph names: the target, producer outputs, pattern
         * inputs with their extract candidates, valid variants and remainders, the class-variant
         * lists, ring-macro keys, and the emittable set.
         */
        private static KeyIndex preassignKeyIndex(AEKey target,
                                                   Map<AEKey, List<GraphPattern>> producers,
                                                   Map<AEKey, List<AEKey>> variantsOf,
                                                   Map<AEKey, List<RingMacro>> ringMacros,
                                                   Set<AEKey> emittable) {
            // The initial capacity is twice the producer count, but never below 16.
            var index = new KeyIndex(Math.max(16, producers.size() * 2));
            // idOf is called only to intern the key; the returned id is not used here.
            index.idOf(target);
            for (var producer : producers.entrySet()) {
                index.idOf(producer.getKey());
                for (var pattern : producer.getValue()) {
                    for (var output : pattern.allOutputs()) {
                        index.idOf(output.what());
                    }
                    for (var input : pattern.inputs()) {
                        index.idOf(input.key());
                        if (input.extractCandidates() != null) {
                            for (var candidate : input.extractCandidates()) {
                                index.idOf(candidate.key());
                            }
                        }
                        if (input.validVariants() != null) {
                            for (var variant : input.validVariants()) {
                                index.idOf(variant);
                            }
                        }
                        if (input.remainderKey() != null) {
                            index.idOf(input.remainderKey());
                        }
                    }
                }
            }
            // Members of a class share one list instance (see buildClassVariants), so each list
            // is walked once.
            Set<List<AEKey>> seenVariantLists = Collections.newSetFromMap(new IdentityHashMap<>());
            for (var variants : variantsOf.values()) {
                // The identity set skips a list already walked for another member of the same
                // class.
                if (seenVariantLists.add(variants)) {
                    for (var variant : variants) {
                        index.idOf(variant);
                    }
                }
            }
            for (var macros : ringMacros.values()) {
                for (var macro : macros) {
                    preassignMacroKeys(index, macro);
                }
            }
            for (var key : emittable) {
                index.idOf(key);
            }
            return index;
        }

        /**
         * Interns every key a macro names: net inputs, net outputs, catalysts and startup seed
         * keys.
         */
        private static void preassignMacroKeys(KeyIndex index, RingMacro macro) {
            for (var stack : macro.netInputs()) {
                index.idOf(stack.getKey());
            }
            for (var stack : macro.netOutputs()) {
                index.idOf(stack.getKey());
            }
            for (var stack : macro.catalysts()) {
                index.idOf(stack.getKey());
            }
            for (var stack : macro.startupSeeds().keySet()) {
                index.idOf(stack);
            }
        }

        /**
         * Copies into an open hash map sized at twice the entries; unlike the LinkedHashMap
         * sources, the copy keeps no iteration order.
         */
        private static <K, V> Map<K, V> fastMap(Map<K, V> source) {
            var out = new Object2ObjectOpenHashMap<K, V>(Math.max(16, source.size() * 2));
            out.putAll(source);
            return out;
        }
    }
}

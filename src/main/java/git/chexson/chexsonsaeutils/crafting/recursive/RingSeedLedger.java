/*
 * Works out starting stock ("seeds") for crafting rings, built from the patterns that still have
 * firings outstanding. Each public read rebuilds from the live progress map. Every pattern whose
 * remaining plus owed firings is above zero gets per-firing consume and return tables, cached per
 * pattern. These tables form a graph in which patterns point to the keys they return and keys
 * point to the patterns that consume them. Each strongly connected component is a ring, and a key
 * consumed inside its own ring is seeded with the largest per-firing amount any ring pattern
 * consumes. Demands are then grouped by the key's primary key.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.depgraph.DependencyGraphs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * P is the caller's progress type; the ledger reads it only through the remainingExecutions
 * function.
 */
public final class RingSeedLedger<P> {
    /**
     * Read live on every rebuild, so changes the caller makes to this map show up in the next
     * seedAmounts, seedDemandsByFamily or derivationReport call.
     */
    private final Map<IPatternDetails, P> remainingExecutionsByPattern;
    private final Function<P, PlanAmount> remainingExecutions;
    private final Function<IPatternDetails, PlanAmount> pendingObligationFirings;
    /**
     * Never cleared, so a pattern's tables are computed once for the ledger's lifetime, even if
     * the pattern later drops out of the progress map.
     */
    private final Map<IPatternDetails, PerFiringTables> perFiringTablesByPattern = new HashMap<>();
    /**
     * Both results are replaced wholesale by each rebuild; the demand map starts as an empty
     * immutable map.
     */
    private KeyCounter seedAmounts = new KeyCounter();
    private Map<Object, SeedDemand> seedDemandsByFamily = Map.of();
    /**
     * Counters from the last rebuild, read only by derivationReport.
     */
    private int diagPatterns;
    private int diagKeys;
    private int diagComponents;
    private int diagMultiPatternComponents;
    private int diagMaxPatternComponent;
    private int diagSeeds;

    public RingSeedLedger(Map<IPatternDetails, P> remainingExecutionsByPattern,
                          Function<P, PlanAmount> remainingExecutions) {
        // Treats every pattern as owing no pending obligation firings.
        this(remainingExecutionsByPattern, remainingExecutions, ignored -> PlanAmount.ZERO);
    }

    public RingSeedLedger(Map<IPatternDetails, P> remainingExecutionsByPattern,
                          Function<P, PlanAmount> remainingExecutions,
                          Function<IPatternDetails, PlanAmount> pendingObligationFirings) {
        this.remainingExecutionsByPattern = remainingExecutionsByPattern;
        this.remainingExecutions = remainingExecutions;
        // A null obligation function falls back to zero for every pattern, so rebuild can call it
        // without a check.
        this.pendingObligationFirings = pendingObligationFirings == null
                ? ignored -> PlanAmount.ZERO
                : pendingObligationFirings;
    }

    /**
     * Sums the firings still to run and the firings owed, treating either null as zero; for
     * example, 5 remaining and 2 owed give 7.
     */
    public static PlanAmount outstandingFirings(@Nullable PlanAmount remainingFirings,
                                                @Nullable PlanAmount pendingObligationFirings) {
        PlanAmount remaining = remainingFirings == null ? PlanAmount.ZERO : remainingFirings;
        PlanAmount owed = pendingObligationFirings == null ? PlanAmount.ZERO : pendingObligationFirings;
        return remaining.add(owed);
    }

    /**
     * Recomputes on every call; the next rebuild replaces this counter rather than changing it.
     */
    public KeyCounter seedAmounts() {
        this.rebuild();
        return this.seedAmounts;
    }

    public Map<Object, SeedDemand> seedDemandsByFamily() {
        this.rebuild();
        return this.seedDemandsByFamily;
    }

    private void rebuild() {
        // Parallel lists: index p holds a pattern and its consume and return tables, and p is also
        // that pattern's node number in the graph.
        List<IPatternDetails> patterns = new ArrayList<>();
        List<Map<AEKey, Long>> consumes = new ArrayList<>();
        List<Map<AEKey, Long>> returns = new ArrayList<>();

        for (Map.Entry<IPatternDetails, P> entry : this.remainingExecutionsByPattern.entrySet()) {
            IPatternDetails details = entry.getKey();
            P progress = entry.getValue();
            // Skipped entries get no node and take part in no ring.
            if (details == null || progress == null || details.getInputs() == null) {
                continue;
            }

            PlanAmount exactRemaining = this.remainingExecutions.apply(progress);
            if (exactRemaining == null) {
                continue;
            }

            PlanAmount remaining = outstandingFirings(
                    exactRemaining,
                    this.pendingObligationFirings.apply(details)
            );
            // Patterns with nothing outstanding are left out of the graph, so a ring whose
            // patterns are all done yields no seed.
            if (remaining.signum() <= 0L) {
                continue;
            }

            patterns.add(details);
            PerFiringTables tables = this.perFiringTables(details);
            consumes.add(tables.consumes());
            returns.add(tables.returns());
        }

        KeyCounter nextSeedAmounts = new KeyCounter();
        // For each seed key: the ring's patterns and their per-firing consume and return amounts
        // for that key.
        LinkedHashMap<AEKey, Set<IPatternDetails>> nextKeyMembers = new LinkedHashMap<>();
        LinkedHashMap<AEKey, Map<IPatternDetails, Long>> nextKeyConsume = new LinkedHashMap<>();
        LinkedHashMap<AEKey, Map<IPatternDetails, Long>> nextKeyReturn = new LinkedHashMap<>();

        int patternCount = patterns.size();
        // Key nodes are numbered after the patterns: with 2 patterns, the first key seen is node 2
        // and the next is node 3.
        Map<AEKey, Integer> keyNodes = new HashMap<>();
        for (int p = 0; p < patternCount; p++) {
            registerKeys(keyNodes, patternCount, consumes.get(p));
            registerKeys(keyNodes, patternCount, returns.get(p));
        }

        this.diagPatterns = patternCount;
        this.diagKeys = keyNodes.size();
        this.diagComponents = 0;
        this.diagMultiPatternComponents = 0;
        this.diagMaxPatternComponent = 0;

        // With no keys there are no edges, so seeds and demands come out empty.
        if (!keyNodes.isEmpty()) {
            List<LinkedHashSet<Integer>> successors = new ArrayList<>(patternCount + keyNodes.size());
            for (int node = 0; node < patternCount + keyNodes.size(); node++) {
                successors.add(new LinkedHashSet<>());
            }
            // Edges run from a pattern to each key it returns and from a key to each pattern
            // consuming it, so a cycle means a key feeds back into its own production.
            for (int p = 0; p < patternCount; p++) {
                for (AEKey key : returns.get(p).keySet()) {
                    successors.get(p).add(keyNodes.get(key));
                }
                for (AEKey key : consumes.get(p).keySet()) {
                    successors.get(keyNodes.get(key)).add(p);
                }
            }

            // Each component is a list of node indices; componentOf maps every node back to the
            // index of its component.
            List<List<Integer>> components = DependencyGraphs.stronglyConnectedComponents(successors, successors.size());
            this.diagComponents = components.size();
            int[] componentOf = new int[patternCount + keyNodes.size()];
            for (int component = 0; component < components.size(); component++) {
                for (int node : components.get(component)) {
                    componentOf[node] = component;
                }
            }

            // Counts only pattern nodes (indices below patternCount) for the diagnostics, then
            // collects that component's seeds.
            for (List<Integer> component : components) {
                int patternsInComponent = 0;
                for (int node : component) {
                    if (node < patternCount) {
                        patternsInComponent++;
                    }
                }
                if (patternsInComponent >= 2) {
                    this.diagMultiPatternComponents++;
                }
                this.diagMaxPatternComponent = Math.max(this.diagMaxPatternComponent, patternsInComponent);
                collectSeed(component, componentOf, consumes, returns, keyNodes, patternCount, nextSeedAmounts,
                        patterns, nextKeyMembers, nextKeyConsume, nextKeyReturn);
            }
        }

        this.seedAmounts = nextSeedAmounts;
        this.diagSeeds = nextSeedAmounts.size();

        // Groups per-key demands by the key's primary key, so keys sharing a primary key form one
        // family.
        LinkedHashMap<Object, List<SeedKeyDemand>> nextDemands = new LinkedHashMap<>();
        for (Map.Entry<AEKey, Set<IPatternDetails>> entry : nextKeyMembers.entrySet()) {
            AEKey seed = entry.getKey();
            nextDemands.computeIfAbsent(seed.getPrimaryKey(), ignored -> new ArrayList<>())
                    .add(new SeedKeyDemand(
                            seed,
                            Set.copyOf(entry.getValue()),
                            Map.copyOf(nextKeyConsume.get(seed)),
                            Map.copyOf(nextKeyReturn.get(seed))
                    ));
        }

        LinkedHashMap<Object, SeedDemand> nextDemandsByFamily = new LinkedHashMap<>();
        for (Map.Entry<Object, List<SeedKeyDemand>> entry : nextDemands.entrySet()) {
            nextDemandsByFamily.put(entry.getKey(), new SeedDemand(List.copyOf(entry.getValue())));
        }
        // Map.copyOf makes the published map unmodifiable.
        this.seedDemandsByFamily = Map.copyOf(nextDemandsByFamily);
    }

    /**
     * Rebuilds first so the counters describe the current state, then formats them into one
     * bracketed string.
     */
    public String derivationReport() {
        this.rebuild();
        StringBuilder described = new StringBuilder(" ringDiag=[");
        described.append("patterns=").append(this.diagPatterns);
        described.append(", keys=").append(this.diagKeys);
        described.append(", scc=").append(this.diagComponents);
        described.append(", scc2plus=").append(this.diagMultiPatternComponents);
        described.append(", maxSccPatterns=").append(this.diagMaxPatternComponent);
        described.append(", seeds=").append(this.diagSeeds);
        described.append(']');
        return described.toString();
    }

    /**
     * One seed key: its ring's patterns, and for each pattern the amount of that key one firing
     * consumes or returns; a pattern with no positive amount on a side is absent from that map.
     */
    public record SeedKeyDemand(AEKey seed, Set<IPatternDetails> members,
                                Map<IPatternDetails, Long> perFiringConsume,
                                Map<IPatternDetails, Long> perFiringReturn) {
    }

    public record SeedDemand(List<SeedKeyDemand> seedKeys) {
        /**
         * Union of every seed key's members in the family, returned as an immutable set.
         */
        public Set<IPatternDetails> members() {
            Set<IPatternDetails> union = new LinkedHashSet<>();
            for (SeedKeyDemand seedKey : seedKeys) {
                union.addAll(seedKey.members());
            }
            return Set.copyOf(union);
        }
    }

    private record PerFiringTables(Map<AEKey, Long> consumes, Map<AEKey, Long> returns) {
    }

    /**
     * Seeds only keys whose own node lies in this component, i.e. keys consumed inside the ring
     * that also come back around it. Example: A consumes 2 K and returns L, and B consumes 1 L and
     * returns 3 K; all four nodes form one component, so K is seeded with 2 and L with 1. A lone
     * pattern that consumes keys from other components gets no seed.
     */
    private void collectSeed(List<Integer> component, int[] componentOf, List<Map<AEKey, Long>> consumes,
                             List<Map<AEKey, Long>> returns, Map<AEKey, Integer> keyNodes, int patternCount,
                             KeyCounter nextSeedAmounts, List<IPatternDetails> patterns,
                             Map<AEKey, Set<IPatternDetails>> kMembers,
                             Map<AEKey, Map<IPatternDetails, Long>> kConsume,
                             Map<AEKey, Map<IPatternDetails, Long>> kReturn) {
        Map<AEKey, Long> perFiring = new HashMap<>();
        for (int node : component) {
            if (node >= patternCount) {
                continue;
            }
            for (Map.Entry<AEKey, Long> entry : consumes.get(node).entrySet()) {
                if (componentOf[keyNodes.get(entry.getKey())] != componentOf[node]) {
                    continue;
                }
                // Takes the largest per-firing consumption among the ring's patterns, not the sum:
                // consumers of 2 K and 5 K give 5.
                perFiring.merge(entry.getKey(), entry.getValue(), Math::max);
            }
        }

        for (Map.Entry<AEKey, Long> entry : perFiring.entrySet()) {
            AEKey key = entry.getKey();
            long seed = entry.getValue();
            // Only raises the stored amount, so the larger seed wins if the key was already set.
            if (nextSeedAmounts.get(key) < seed) {
                nextSeedAmounts.set(key, seed);
            }
            recordDemand(key, component, patterns, consumes, returns, patternCount, kMembers, kConsume, kReturn);
        }
    }

    /**
     * Adds every pattern of the component as a member of the seed, including ones that neither
     * consume nor return it, and records only positive per-firing amounts.
     */
    private static void recordDemand(AEKey seed, List<Integer> component, List<IPatternDetails> patterns,
                                     List<Map<AEKey, Long>> consumes, List<Map<AEKey, Long>> returns,
                                     int patternCount, Map<AEKey, Set<IPatternDetails>> kMembers,
                                     Map<AEKey, Map<IPatternDetails, Long>> kConsume,
                                     Map<AEKey, Map<IPatternDetails, Long>> kReturn) {
        Set<IPatternDetails> members = kMembers.computeIfAbsent(seed, ignored -> new LinkedHashSet<>());
        Map<IPatternDetails, Long> perFiringConsume = kConsume.computeIfAbsent(seed, ignored -> new HashMap<>());
        Map<IPatternDetails, Long> perFiringReturn = kReturn.computeIfAbsent(seed, ignored -> new HashMap<>());

        for (int node : component) {
            if (node >= patternCount) {
                continue;
            }
            IPatternDetails pattern = patterns.get(node);
            members.add(pattern);

            Long consumed = consumes.get(node).get(seed);
            if (consumed != null && consumed > 0L) {
                perFiringConsume.merge(pattern, consumed, RingSeedLedger::addSaturating);
            }

            Long returned = returns.get(node).get(seed);
            if (returned != null && returned > 0L) {
                perFiringReturn.merge(pattern, returned, RingSeedLedger::addSaturating);
            }
        }
    }

    /**
     * Gives each newly seen key the next free node number after the patterns; keys already
     * numbered keep their number.
     */
    private static void registerKeys(Map<AEKey, Integer> keyNodes, int patternCount, Map<AEKey, Long> amounts) {
        for (AEKey key : amounts.keySet()) {
            if (!keyNodes.containsKey(key)) {
                keyNodes.put(key, patternCount + keyNodes.size());
            }
        }
    }

    /**
     * Returns the cached tables, or computes and stores them; lookups use the pattern's own
     * equality.
     */
    private PerFiringTables perFiringTables(IPatternDetails details) {
        PerFiringTables cached = this.perFiringTablesByPattern.get(details);
        if (cached != null) {
            return cached;
        }
        PerFiringTables computed = new PerFiringTables(perFiringConsumes(details), perFiringReturns(details));
        this.perFiringTablesByPattern.put(details, computed);
        return computed;
    }

    /**
     * Sums per-firing consumption over input slots. Within a slot, each distinct candidate key
     * counts once at its largest candidate amount, scaled by the slot multiplier: a slot with
     * multiplier 3 and candidates K×2 and K×1 adds 6 of K, and distinct candidate keys in one slot
     * are each counted. Slots with a non-positive multiplier or no candidates are ignored, as are
     * candidates with no key or a non-positive amount.
     */
    static Map<AEKey, Long> perFiringConsumes(IPatternDetails details) {
        Map<AEKey, Long> consumed = new HashMap<>();
        for (IPatternDetails.IInput input : details.getInputs()) {
            if (input == null || input.getMultiplier() <= 0L || input.getPossibleInputs() == null) {
                continue;
            }
            Map<AEKey, Long> slotUnits = null;
            for (GenericStack candidate : input.getPossibleInputs()) {
                if (candidate == null || candidate.what() == null || candidate.amount() <= 0L) {
                    continue;
                }
                if (slotUnits == null) {
                    slotUnits = new HashMap<>();
                }
                slotUnits.merge(candidate.what(), candidate.amount(), Math::max);
            }
            if (slotUnits == null) {
                continue;
            }
            for (Map.Entry<AEKey, Long> entry : slotUnits.entrySet()) {
                consumed.merge(
                        entry.getKey(),
                        multiplySaturating(input.getMultiplier(), entry.getValue()),
                        RingSeedLedger::addSaturating
                );
            }
        }
        return consumed;
    }

    /**
     * Adds positive outputs by key, plus, for each input slot, every remaining key its candidates
     * leave, counted at the slot multiplier. For example, a slot with multiplier 2 whose candidate
     * leaves a container adds 2 of that container.
     */
    private static Map<AEKey, Long> perFiringReturns(IPatternDetails details) {
        Map<AEKey, Long> returned = new HashMap<>();
        List<GenericStack> outputs = details.getOutputs();
        if (outputs != null) {
            for (GenericStack output : outputs) {
                if (output != null && output.what() != null && output.amount() > 0L) {
                    returned.merge(output.what(), output.amount(), RingSeedLedger::addSaturating);
                }
            }
        }

        // Without inputs, only the outputs count.
        if (details.getInputs() == null) {
            return returned;
        }
        for (IPatternDetails.IInput input : details.getInputs()) {
            if (input == null || input.getMultiplier() <= 0L || input.getPossibleInputs() == null) {
                continue;
            }
            Map<AEKey, Long> slotContainers = null;
            for (GenericStack candidate : input.getPossibleInputs()) {
                if (candidate == null || candidate.what() == null) {
                    continue;
                }
                AEKey container = input.getRemainingKey(candidate.what());
                if (container == null) {
                    continue;
                }
                if (slotContainers == null) {
                    slotContainers = new HashMap<>();
                }
                // Candidates in one slot that leave the same container count it only once for that
                // slot.
                slotContainers.merge(container, input.getMultiplier(), Math::max);
            }
            if (slotContainers == null) {
                continue;
            }
            for (Map.Entry<AEKey, Long> entry : slotContainers.entrySet()) {
                returned.merge(entry.getKey(), entry.getValue(), RingSeedLedger::addSaturating);
            }
        }
        return returned;
    }

    /**
     * Caps at Long.MAX_VALUE instead of wrapping, and the max(1, right) guard keeps a zero right
     * from dividing by zero. Example: 3 and 4 give 12, while Long.MAX_VALUE / 2 + 1 and 2 give
     * Long.MAX_VALUE.
     */
    private static long multiplySaturating(long left, long right) {
        return left > Long.MAX_VALUE / Math.max(1L, right) ? Long.MAX_VALUE : left * right;
    }

    /**
     * Caps at Long.MAX_VALUE when a positive right would overflow; a non-positive right is added
     * unchanged.
     */
    private static long addSaturating(long left, long right) {
        return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}

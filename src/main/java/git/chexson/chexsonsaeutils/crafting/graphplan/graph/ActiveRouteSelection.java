/*
 * Finds crafting cycles by building a key-level dependency graph from a CraftGraph and running
 * strongly connected components over it. Each key gets a dense ordinal. It gets an edge to every
 * key it depends on: the walked inputs of its producer patterns and the net inputs of ring macros
 * entered at it. Components with more than one member, or a single member with a self-edge, count
 * as cyclic. Patterns whose output lies in a cyclic component and whose dependency stays inside it
 * are reported as cycle participants. CraftGraph.routeSelection() calls analyze once and caches
 * the result.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.crafting.depgraph.DependencyGraphs;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ActiveRouteSelection {

    private ActiveRouteSelection() {
    }

    /**
     * acyclic is true only when no cyclic component was found, and then both sets are empty.
     * Otherwise the sets are immutable copies that keep no insertion order.
     */
    public record Selection(boolean acyclic, Set<AEKey> cyclicKeys, Set<GraphPattern> cycleParticipants) {
    }

    public static Selection analyze(CraftGraph graph) {
        Map<AEKey, Integer> ordinals = new LinkedHashMap<>();
        List<AEKey> keysByOrdinal = new ArrayList<>();
        List<LinkedHashSet<Integer>> successors = new ArrayList<>();

        // Edge direction is output to input. For example, a pattern that makes X from 2 Y adds the
        // edge X→Y.
        for (Map.Entry<AEKey, List<GraphPattern>> entry : graph.producersByOutput().entrySet()) {
            int source = ordinalOf(ordinals, keysByOrdinal, successors, entry.getKey());
            for (GraphPattern pattern : entry.getValue()) {
                for (AEKey target : walkTargets(pattern)) {
                    // successors.get(source) is evaluated before ordinalOf runs. ordinalOf may
                    // append a new set to successors, but the set already fetched for source stays
                    // valid.
                    successors.get(source).add(ordinalOf(ordinals, keysByOrdinal, successors, target));
                }
            }
        }
        // Ring macros add edges from their entry key to each net input key. Those edges take part
        // in component detection, but a ring macro is never listed among the participants below.
        for (Map.Entry<AEKey, List<RingMacro>> entry : graph.ringMacrosByEntry().entrySet()) {
            int source = ordinalOf(ordinals, keysByOrdinal, successors, entry.getKey());
            for (RingMacro macro : entry.getValue()) {
                for (Object2LongMap.Entry<AEKey> stack : macro.netInputs()) {
                    successors.get(source).add(ordinalOf(ordinals, keysByOrdinal, successors, stack.getKey()));
                }
            }
        }
        // Gives the target an ordinal even when nothing produces it, so it is counted in
        // nodeCount.
        ordinalOf(ordinals, keysByOrdinal, successors, graph.target());
        int nodeCount = successors.size();
        List<List<Integer>> components = DependencyGraphs.stronglyConnectedComponents(successors, nodeCount);

        Set<AEKey> cyclicKeys = new LinkedHashSet<>();
        boolean[] cyclicComponent = new boolean[components.size()];
        for (int component = 0; component < components.size(); component++) {
            List<Integer> members = components.get(component);
            // A component of size one is cyclic only through a self-edge. For example, pattern "X
            // + sand → 2 X" with X as a NORMAL input links X to itself. If X were a RETURNED
            // catalyst instead, walkTargets would drop it and no loop would form.
            boolean cyclic = members.size() > 1;
            if (!cyclic) {
                int member = members.getFirst();
                cyclic = successors.get(member).contains(member);
            }
            if (cyclic) {
                cyclicComponent[component] = true;
                for (int member : members) {
                    cyclicKeys.add(keysByOrdinal.get(member));
                }
            }
        }
        // Returns early when there are no cycles, so the component lookup and participant scan are
        // skipped.
        if (cyclicKeys.isEmpty()) {
            return new Selection(true, Set.of(), Set.of());
        }

        // Maps each ordinal back to its component index. This lets two keys be checked for
        // membership in the same cycle in constant time.
        int[] componentOf = new int[nodeCount];
        for (int component = 0; component < components.size(); component++) {
            for (int member : components.get(component)) {
                componentOf[member] = component;
            }
        }

        // A pattern counts as a participant only when its output key is in a cyclic component and
        // at least one walked input is in that same component. After the first match, break stops
        // the pattern from being checked again.
        Set<GraphPattern> participants = new LinkedHashSet<>();
        for (Map.Entry<AEKey, List<GraphPattern>> entry : graph.producersByOutput().entrySet()) {
            Integer source = ordinals.get(entry.getKey());
            if (source == null || !cyclicComponent[componentOf[source]]) {
                continue;
            }
            for (GraphPattern pattern : entry.getValue()) {
                for (AEKey target : walkTargets(pattern)) {
                    Integer targetOrdinal = ordinals.get(target);
                    if (targetOrdinal != null && componentOf[targetOrdinal] == componentOf[source]) {
                        participants.add(pattern);
                        break;
                    }
                }
            }
        }
        return new Selection(false, Set.copyOf(cyclicKeys), Set.copyOf(participants));
    }

    /**
     * Lists the keys a pattern depends on for cycle purposes. Inputs with mode RETURNED or
     * CONSUMED_RETURNING, and self-blocked inputs, add no edge. When extraction candidates are
     * present, each candidate key replaces the input's own key.
     */
    private static List<AEKey> walkTargets(GraphPattern pattern) {
        List<AEKey> targets = new ArrayList<>();
        for (GraphInput input : pattern.inputs()) {
            if (input.mode() == GraphInput.Mode.RETURNED
                    || input.mode() == GraphInput.Mode.CONSUMED_RETURNING
                    || input.selfBlocked()) {
                continue;
            }
            if (input.extractCandidates() != null) {
                for (GraphInput.Candidate candidate : input.extractCandidates()) {
                    targets.add(candidate.key());
                }
            } else {
                targets.add(input.key());
            }
        }
        return targets;
    }

    /**
     * Returns the key's ordinal, creating one on first sight. A new ordinal is the current list
     * size, and a fresh successor set is appended. This keeps ordinals, keysByOrdinal and
     * successors in step: ordinal i names keysByOrdinal[i] and successors[i].
     */
    private static int ordinalOf(
            Map<AEKey, Integer> ordinals,
            List<AEKey> keysByOrdinal,
            List<LinkedHashSet<Integer>> successors,
            AEKey key) {
        Integer existing = ordinals.get(key);
        if (existing != null) {
            return existing;
        }
        int ordinal = keysByOrdinal.size();
        ordinals.put(key, ordinal);
        keysByOrdinal.add(key);
        successors.add(new LinkedHashSet<>());
        return ordinal;
    }
}

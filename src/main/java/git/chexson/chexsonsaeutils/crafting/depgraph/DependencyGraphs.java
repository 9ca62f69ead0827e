/*
 * Orders arbitrary nodes so each one comes after its dependencies, and also provides Tarjan SCC
 * and condensation checks over dense integer graphs. orderDependencyFirst maps the nodes to dense
 * indexes in first-seen order and stores edges from each dependency to its consumer. It then runs
 * a FIFO Kahn ordering. If some nodes never reach indegree zero there is a cycle, and it falls
 * back to ordering whole strongly connected components. Ties are broken by index, so the result
 * depends only on the input order and the dependency function. The public helpers take graphs as
 * successor lists indexed from 0 to n-1.
 */
package git.chexson.chexsonsaeutils.crafting.depgraph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Function;

/**
 * Pure helpers for ordering dense-index dependency graphs. The input graph uses node equality for keys and caller-provided
 * consumer sets. The output is stable and uses strongly connected components for cyclic graphs.
 */
public final class DependencyGraphs {
    private DependencyGraphs() {
    }

    /**
     * Orders nodes dependency-first for execution-style usage. If {@code dependenciesOf(node)} returns {@code {a,b}} and
     * {@code {a,b}} are in {@code nodes}, both {@code a/b} appear before node. Acyclic inputs use a FIFO Kahn ordering;
     * cyclic inputs use deterministic SCC condensation order.
     */
    public static <N> List<N> orderDependencyFirst(
            Collection<? extends N> nodes,
            Function<? super N, ? extends Collection<? extends N>> dependenciesOf
    ) {
        // Null or empty input, or a missing dependency function, gives an empty list instead of an
        // exception.
        if (nodes == null || nodes.isEmpty() || dependenciesOf == null) {
            return List.of();
        }

        List<N> uniqueNodes = new ArrayList<>();
        Map<N, Integer> indexOf = new LinkedHashMap<>();
        // Null nodes are dropped and duplicates keep their first position, so dense indexes follow
        // first appearance in nodes.
        for (N node : nodes) {
            if (node != null && !indexOf.containsKey(node)) {
                indexOf.put(node, uniqueNodes.size());
                uniqueNodes.add(node);
            }
        }
        if (uniqueNodes.isEmpty()) {
            return List.of();
        }

        int nodeCount = uniqueNodes.size();
        // Edges point from a dependency to its consumers, the direction Kahn walks when releasing
        // nodes, and indegree counts the distinct dependencies of each node.
        List<LinkedHashSet<Integer>> consumersOf = new ArrayList<>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            consumersOf.add(new LinkedHashSet<>());
        }
        int[] indegree = new int[nodeCount];
        for (int consumer = 0; consumer < nodeCount; consumer++) {
            Collection<? extends N> dependencies = dependenciesOf.apply(uniqueNodes.get(consumer));
            if (dependencies == null) {
                continue;
            }
            for (N dependency : dependencies) {
                // Dependencies outside nodes, null ones and self-dependencies are skipped, so none
                // of them can block a node.
                Integer dependencyIndex = dependency == null ? null : indexOf.get(dependency);
                if (dependencyIndex == null || dependencyIndex == consumer) {
                    continue;
                }

                // Count each distinct dependency edge only once.
                if (consumersOf.get(dependencyIndex).add(consumer)) {
                    indegree[consumer]++;
                }
            }
        }

        // Kahn never releases members of a cycle, so a short result means a cycle exists. Example:
        // if a depends on b and b depends on a, both start at indegree 1 and Kahn returns an empty
        // list.
        List<Integer> orderedIndexes = fifoKahn(consumersOf, indegree, nodeCount);
        if (orderedIndexes.size() != nodeCount) {
            orderedIndexes = orderByStrongComponents(consumersOf, nodeCount);
        }
        return materializeOrdered(uniqueNodes, orderedIndexes);
    }

    /**
     * The queue starts with zero-indegree nodes in index order and releases consumers as their
     * counts reach zero, so ties keep input order; it decrements the caller's indegree array in
     * place.
     */
    private static List<Integer> fifoKahn(List<LinkedHashSet<Integer>> consumersOf, int[] indegree, int nodeCount) {
        ArrayDeque<Integer> ready = new ArrayDeque<>();
        for (int i = 0; i < nodeCount; i++) {
            if (indegree[i] == 0) {
                ready.addLast(i);
            }
        }

        List<Integer> ordered = new ArrayList<>(nodeCount);
        while (!ready.isEmpty()) {
            int current = ready.removeFirst();
            ordered.add(current);
            for (int consumer : consumersOf.get(current)) {
                indegree[consumer]--;
                if (indegree[consumer] == 0) {
                    ready.addLast(consumer);
                }
            }
        }
        return ordered;
    }

    /**
     * Collapses each strong component into one vertex, orders those vertices with Kahn, and writes
     * each component's members in ascending index order.
     */
    private static List<Integer> orderByStrongComponents(List<LinkedHashSet<Integer>> consumersOf, int nodeCount) {
        List<List<Integer>> components = stronglyConnectedComponents(consumersOf, nodeCount);
        int componentCount = components.size();
        int[] componentOf = new int[nodeCount];
        // The smallest member index is the tie-break key: among ready components, the one holding
        // the earliest input node goes first.
        int[] minMemberIndex = new int[componentCount];
        for (int component = 0; component < componentCount; component++) {
            int minMember = Integer.MAX_VALUE;
            for (int member : components.get(component)) {
                componentOf[member] = component;
                minMember = Math.min(minMember, member);
            }
            minMemberIndex[component] = minMember;
        }

        List<LinkedHashSet<Integer>> componentConsumers = new ArrayList<>(componentCount);
        for (int i = 0; i < componentCount; i++) {
            componentConsumers.add(new LinkedHashSet<>());
        }
        int[] componentIndegree = new int[componentCount];
        for (int dependency = 0; dependency < nodeCount; dependency++) {
            int dependencyComponent = componentOf[dependency];
            for (int consumer : consumersOf.get(dependency)) {
                int consumerComponent = componentOf[consumer];
                // Edges inside a component are ignored, and the set drops repeated edges between
                // the same pair of components, so each pair adds at most one to the indegree.
                if (consumerComponent == dependencyComponent) {
                    continue;
                }
                if (componentConsumers.get(dependencyComponent).add(consumerComponent)) {
                    componentIndegree[consumerComponent]++;
                }
            }
        }

        // Math.max keeps the capacity at least 1, since PriorityQueue rejects a smaller initial
        // capacity.
        PriorityQueue<Integer> ready = new PriorityQueue<>(
                Math.max(1, componentCount),
                Comparator.comparingInt(component -> minMemberIndex[component])
        );
        for (int component = 0; component < componentCount; component++) {
            if (componentIndegree[component] == 0) {
                ready.add(component);
            }
        }

        List<Integer> ordered = new ArrayList<>(nodeCount);
        // Example: with a=0 and b=1 depending on each other and c=2 depending on a, the components
        // are {a,b} (key 0) and {c} (key 2). Only {a,b} has indegree 0, so the output is a, b, c.
        while (!ready.isEmpty()) {
            int component = ready.poll();
            // Sorting a copy leaves the component lists from Tarjan unchanged.
            List<Integer> members = new ArrayList<>(components.get(component));
            Collections.sort(members);
            ordered.addAll(members);
            for (int consumer : componentConsumers.get(component)) {
                componentIndegree[consumer]--;
                if (componentIndegree[consumer] == 0) {
                    ready.add(consumer);
                }
            }
        }
        return ordered;
    }

    /**
     * Returns strongly connected components using an iterative Tarjan SCC algorithm.
     */
    public static List<List<Integer>> stronglyConnectedComponents(List<LinkedHashSet<Integer>> consumersOf, int nodeCount) {
        // Copies each consumer set into an array in its iteration order, so traversal visits edges
        // in insertion order.
        int[][] successors = new int[nodeCount][];
        for (int node = 0; node < nodeCount; node++) {
            LinkedHashSet<Integer> edges = consumersOf.get(node);
            successors[node] = new int[edges.size()];
            int position = 0;
            for (int consumer : edges) {
                successors[node][position++] = consumer;
            }
        }
        return stronglyConnectedComponents(successors);
    }

    /**
     * Returns strongly connected components using an iterative Tarjan SCC algorithm over dense successor arrays.
     */
    public static List<List<Integer>> stronglyConnectedComponents(int[][] successors) {
        // Emulates Tarjan's recursion with explicit frame arrays to avoid deep call stacks. A
        // component is emitted only after every component reachable from it.
        int nodeCount = successors.length;
        // A discovery time of 0 marks an unvisited node, which is why the clock is pre-incremented
        // and starts at 1.
        int[] discovery = new int[nodeCount];
        int[] lowlink = new int[nodeCount];
        boolean[] onStack = new boolean[nodeCount];
        int[] componentStack = new int[nodeCount];
        int stackSize = 0;
        int clock = 0;
        List<List<Integer>> components = new ArrayList<>();

        // Each frame holds a node and the slot of its next successor to visit. The depth never
        // exceeds nodeCount because each node is pushed only once.
        int[] callNodes = new int[nodeCount];
        int[] callPositions = new int[nodeCount];
        int callDepth = 0;
        for (int root = 0; root < nodeCount; root++) {
            if (discovery[root] != 0) {
                continue;
            }

            discovery[root] = lowlink[root] = ++clock;
            componentStack[stackSize++] = root;
            onStack[root] = true;
            callNodes[callDepth] = root;
            callPositions[callDepth++] = 0;

            while (callDepth != 0) {
                int frame = callDepth - 1;
                int node = callNodes[frame];
                // Handles one successor per loop turn. An unvisited successor pushes a new frame,
                // as a recursive call would.
                if (callPositions[frame] < successors[node].length) {
                    int successor = successors[node][callPositions[frame]++];
                    if (discovery[successor] == 0) {
                        discovery[successor] = lowlink[successor] = ++clock;
                        componentStack[stackSize++] = successor;
                        onStack[successor] = true;
                        callNodes[callDepth] = successor;
                        callPositions[callDepth++] = 0;
                    } else if (onStack[successor]) {
                        lowlink[node] = Math.min(lowlink[node], discovery[successor]);
                    }
                    continue;
                }

                // All successors are done, so the frame is popped and this node's lowlink is
                // passed to its parent, as a recursive return would.
                callDepth--;
                if (callDepth != 0) {
                    int parent = callNodes[callDepth - 1];
                    lowlink[parent] = Math.min(lowlink[parent], lowlink[node]);
                }
                // A node whose lowlink equals its discovery time roots a component, and the stack
                // is popped down to and including it.
                if (lowlink[node] == discovery[node]) {
                    List<Integer> component = new ArrayList<>();
                    int member;
                    do {
                        member = componentStack[--stackSize];
                        onStack[member] = false;
                        component.add(member);
                    } while (member != node);
                    components.add(component);
                }
            }
        }
        return components;
    }

    /**
     * Verifies that SCC condensation edges contain no cycle and returns the dense node-to-component map.
     */
    public static int[] assertCondensationAcyclic(List<List<Integer>> components, List<? extends Set<Integer>> successors) {
        // Copies each set into an array in iteration order, then delegates to the array version.
        int[][] denseSuccessors = new int[successors.size()][];
        for (int node = 0; node < successors.size(); node++) {
            Set<Integer> edges = successors.get(node);
            denseSuccessors[node] = new int[edges.size()];
            int position = 0;
            for (int successor : edges) {
                denseSuccessors[node][position++] = successor;
            }
        }
        return assertCondensationAcyclic(components, denseSuccessors);
    }

    /**
     * Verifies that SCC condensation edges contain no cycle and returns the dense node-to-component map.
     */
    public static int[] assertCondensationAcyclic(List<List<Integer>> components, int[][] successors) {
        int componentCount = components.size();
        // Nodes that appear in no component keep the default component 0.
        int[] componentOf = new int[successors.length];
        for (int component = 0; component < componentCount; component++) {
            for (int member : components.get(component)) {
                componentOf[member] = component;
            }
        }

        // First pass only counts cross-component edges per source component to size the arrays.
        // Repeated edges are kept, so each indegree matches the number of successor entries that
        // later decrement it.
        int[] indegree = new int[componentCount];
        int[] edgeCounts = new int[componentCount];
        for (int node = 0; node < successors.length; node++) {
            for (int successor : successors[node]) {
                int from = componentOf[node];
                int to = componentOf[successor];
                if (from != to) {
                    edgeCounts[from]++;
                    indegree[to]++;
                }
            }
        }

        int[][] componentSuccessors = new int[componentCount][];
        for (int component = 0; component < componentCount; component++) {
            componentSuccessors[component] = new int[edgeCounts[component]];
            // edgeCounts is reset here and reused as the fill cursor for the second pass.
            edgeCounts[component] = 0;
        }
        for (int node = 0; node < successors.length; node++) {
            int from = componentOf[node];
            for (int successor : successors[node]) {
                int to = componentOf[successor];
                if (from != to) {
                    componentSuccessors[from][edgeCounts[from]++] = to;
                }
            }
        }

        // Array-backed FIFO queue; each component is enqueued at most once, so componentCount
        // slots are enough.
        int[] ready = new int[componentCount];
        int readyStart = 0;
        int readyEnd = 0;
        for (int component = 0; component < componentCount; component++) {
            if (indegree[component] == 0) {
                ready[readyEnd++] = component;
            }
        }

        int visited = 0;
        while (readyStart < readyEnd) {
            int component = ready[readyStart++];
            visited++;
            for (int successor : componentSuccessors[component]) {
                if (--indegree[successor] == 0) {
                    ready[readyEnd++] = successor;
                }
            }
        }
        // Components that were never reached lie on or behind a cycle between components, which
        // means the given components are not the graph's true strong components.
        if (visited != componentCount) {
            throw new IllegalStateException("SCC condensation graph must be acyclic");
        }
        return componentOf;
    }

    /**
     * Maps dense indexes back to their nodes and returns an unmodifiable copy.
     */
    private static <N> List<N> materializeOrdered(List<N> uniqueNodes, List<Integer> orderedIndexes) {
        List<N> ordered = new ArrayList<>(orderedIndexes.size());
        for (int index : orderedIndexes) {
            ordered.add(uniqueNodes.get(index));
        }
        return List.copyOf(ordered);
    }
}

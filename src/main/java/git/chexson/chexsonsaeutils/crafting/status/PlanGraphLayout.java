/*
 * Computes a layered grid layout for a plan graph. Strongly connected node sets are found with two
 * iterative depth-first passes: forward edges give a finish order, and reverse edges then group
 * the nodes. The groups form an acyclic graph, and each group's layer is its longest-path depth
 * from a group with no incoming link. Groups are placed in rows by layer, and node 0's group is
 * alone on the top row. Rows are centred against the widest row, and each node gets a Position
 * with its group's layer and cycle flag, indexed like graph.nodes().
 */
package git.chexson.chexsonsaeutils.crafting.status;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public record PlanGraphLayout(List<Position> positions, int width, int height) {
    /**
     * Side length of a node box in pixels; the width, height and route maths here and in
     * PlanGraphRoutes are built on it.
     */
    public static final int NODE_SIZE = 30;

    public record Position(int x, int y, int layer, boolean cycle) {
    }

    public static PlanGraphLayout create(PlanGraph graph) {
        var count = graph.nodes().size();
        var forward = adjacency(count);
        var reverse = adjacency(count);
        for (var e : graph.edges()) {
            forward.get(e.from()).add(e.to());
            reverse.get(e.to()).add(e.from());
        }
        var seen = new boolean[count];
        var order = new ArrayList<Integer>();
        for (int root = 0; root < count; root++)
            if (!seen[root]) {
                var stack = new ArrayDeque<Integer>();
                stack.push(root);
                while (!stack.isEmpty()) {
                    int value = stack.pop();
                    // Negative values are finish markers: ~v is -(v+1), so even node 0 maps to -1
                    // and is told apart; popping one records the node in post-order.
                    if (value < 0) {
                        order.add(~value);
                        continue;
                    }
                    if (seen[value])
                        continue;
                    seen[value] = true;
                    // The marker is pushed before the children, so it pops only after every child
                    // pushed here has been handled.
                    stack.push(~value);
                    for (int next : forward.get(value))
                        if (!seen[next])
                            stack.push(next);
                }
            }
        var group = new int[count];
        Arrays.fill(group, -1);
        var sizes = new ArrayList<Integer>();
        // Walking the finish order backwards over reverse edges keeps each flood inside one
        // strongly connected set; group ids follow that order, and sizes[id] counts the members.
        for (int i = order.size() - 1; i >= 0; i--) {
            int root = order.get(i);
            if (group[root] >= 0)
                continue;
            int id = sizes.size();
            int size = 0;
            var stack = new ArrayDeque<Integer>();
            stack.push(root);
            group[root] = id;
            while (!stack.isEmpty()) {
                int value = stack.pop();
                size++;
                for (int next : reverse.get(value))
                    if (group[next] < 0) {
                        group[next] = id;
                        stack.push(next);
                    }
            }
            sizes.add(size);
        }
        var links = new ArrayList<Set<Integer>>();
        for (int i = 0; i < sizes.size(); i++)
            links.add(new HashSet<>());
        var degree = new int[sizes.size()];
        var layer = new int[sizes.size()];
        var cycle = new boolean[sizes.size()];
        // A set of two or more nodes is a cycle; a single node becomes one only through a
        // self-edge, found below.
        for (int i = 0; i < cycle.length; i++)
            cycle[i] = sizes.get(i) > 1;
        for (var e : graph.edges()) {
            int a = group[e.from()];
            int b = group[e.to()];
            if (a == b) {
                if (e.from() == e.to())
                    cycle[a] = true;
                continue;
            }
            // Duplicate edges between the same two groups count once toward the in-degree, so the
            // pass below decrements each link exactly once.
            if (links.get(a).add(b))
                degree[b]++;
        }
        var queue = new ArrayDeque<Integer>();
        for (int i = 0; i < degree.length; i++)
            if (degree[i] == 0)
                queue.add(i);
        // Kahn's order on the group graph; a layer ends as the longest path from any source group,
        // e.g. links A→B, A→C, B→C give C layer 2.
        while (!queue.isEmpty()) {
            int a = queue.remove();
            for (int b : links.get(a)) {
                layer[b] = Math.max(layer[b], layer[a] + 1);
                if (--degree[b] == 0)
                    queue.add(b);
            }
        }
        var members = adjacency(sizes.size());
        for (int i = 0; i < count; i++)
            members.get(group[i]).add(i);
        int maxLayer = Arrays.stream(layer).max().orElse(0);
        // Node 0's group is pinned to row 0, and every other row is at least 1; deeper layers go
        // nearer the top, so with maxLayer 2, layer 2 is row 1 and layer 0 is row 3. Unused row
        // keys are harmless because y comes from rowIndex, not the key.
        int target = count == 0 ? -1 : group[0];
        var rows = new TreeMap<Integer, List<Integer>>();
        for (int id = 0; id < sizes.size(); id++) {
            int row = id == target ? 0 : maxLayer - layer[id] + 1;
            rows.computeIfAbsent(row, ignored -> new ArrayList<>()).add(id);
        }
        var widths = new HashMap<Integer, Integer>();
        int widest = 0;
        for (var entry : rows.entrySet()) {
            // Groups in a row are ordered by their lowest node index. Width starts at -80 to drop
            // the trailing gap, so one singleton gives 30 and two give -80+110+110=140.
            entry.getValue().sort(Comparator.comparingInt(first -> members.get(first).getFirst()));
            int width = -80;
            for (int id : entry.getValue())
                width += (members.get(id).size() - 1) * 80 + NODE_SIZE + 80;
            widths.put(entry.getKey(), width);
            widest = Math.max(widest, width);
        }
        var positions = new Position[count];
        int rowIndex = 0;
        for (var entry : rows.entrySet()) {
            // Mirrors the width sum: each node advances 80 and each group end adds NODE_SIZE, so a
            // second singleton lands 110 to the right.
            int x = 24 + (widest - widths.get(entry.getKey())) / 2;
            int y = 24 + rowIndex++ * 110;
            for (int id : entry.getValue()) {
                for (int node : members.get(id)) {
                    positions[node] = new Position(x, y, layer[id], cycle[id]);
                    x += 80;
                }
                x += NODE_SIZE;
            }
        }
        // An empty graph gives width 72 and height 102, because zero rows still reserve one node's
        // height.
        return new PlanGraphLayout(List.of(positions), widest + 72, Math.max(0, rowIndex - 1) * 110 + NODE_SIZE + 72);
    }

    private static List<List<Integer>> adjacency(int size) {
        var result = new ArrayList<List<Integer>>(size);
        for (int i = 0; i < size; i++)
            result.add(new ArrayList<>());
        return result;
    }
}

/*
 * Computes the node and edge indexes to highlight around a selected node. A negative selection
 * gives an empty highlight, and an index past the last node throws. Without chain, the highlight
 * is the selected node, each edge touching it, and both endpoints of those edges. With chain, two
 * breadth-first walks collect everything reachable downstream and upstream: for edges 0→1 and 1→2,
 * selecting 1 highlights all three nodes and both edges.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record PlanGraphHighlight(Set<Integer> nodes, Set<Integer> edges) {
    public PlanGraphHighlight { nodes = Set.copyOf(nodes); edges = Set.copyOf(edges); }
    public static PlanGraphHighlight create(PlanGraph graph, int selected, boolean chain) {
        Set<Integer> nodes = new HashSet<>(), edges = new HashSet<>(); if (selected < 0) return new PlanGraphHighlight(nodes, edges);
        if (selected >= graph.nodes().size()) throw new IllegalArgumentException("高亮节点越界"); nodes.add(selected);
        if (!chain) for (int i=0;i<graph.edges().size();i++) { var e = graph.edges().get(i); if (e.from() == selected || e.to() == selected) { edges.add(i); nodes.add(e.from()); nodes.add(e.to()); } }
        else { walk(graph, selected, false, nodes, edges); walk(graph, selected, true, nodes, edges); } return new PlanGraphHighlight(nodes, edges);
    }
    /**
     * Adjacency is keyed by the from end when walking downstream and the to end when walking
     * upstream. The seen array enqueues each node once, so cycles terminate, while every edge
     * leaving a dequeued node is still recorded.
     */
    private static void walk(PlanGraph graph, int start, boolean upstream, Set<Integer> nodes, Set<Integer> edges) {
        List<List<Integer>> adjacency = new ArrayList<>(); for (int i=0;i<graph.nodes().size();i++) adjacency.add(new ArrayList<>());
        for (int i=0;i<graph.edges().size();i++) { var e = graph.edges().get(i); adjacency.get(upstream ? e.to() : e.from()).add(i); }
        boolean[] seen = new boolean[graph.nodes().size()]; ArrayDeque<Integer> queue = new ArrayDeque<>(); seen[start] = true; queue.add(start);
        while (!queue.isEmpty()) for (int edge : adjacency.get(queue.remove())) { var e = graph.edges().get(edge); int node = upstream ? e.from() : e.to(); edges.add(edge); nodes.add(node); if (!seen[node]) { seen[node] = true; queue.add(node); } }
    }
}

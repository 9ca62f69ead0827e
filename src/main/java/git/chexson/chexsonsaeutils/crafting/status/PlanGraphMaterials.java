/*
 * Collapses a plan graph that alternates material and pattern nodes into a graph of material nodes
 * only. create splits the edges into each pattern's inputs and outputs. It then joins every input
 * with every output of the same pattern into a direct material-to-material edge, and records the
 * pattern and both amounts in a Relation at the same index. recipesFor goes back to the source
 * graph to find the patterns that touch a material.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import appeng.api.stacks.AEKey;

import com.mojang.logging.LogUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public record PlanGraphMaterials(
        PlanGraph source,
        PlanGraph graph,
        List<Relation> relations
) {
    public PlanGraphMaterials {
        relations = List.copyOf(relations);
    }

    public record Relation(PlanGraph.Node recipe, BigInteger input, BigInteger output) {
    }

    /**
     * Matches by key, not node index, so patterns linked to any source material node with the same
     * key are returned, deduplicated in first-seen edge order.
     */
    public List<PlanGraph.Node> recipesFor(int material) {
        AEKey key = graph.nodes().get(material).key();
        var ids = new LinkedHashSet<Integer>();
        for (var edge : source.edges()) {
            var from = source.nodes().get(edge.from());
            var to = source.nodes().get(edge.to());
            if (!from.pattern() && from.key().equals(key)) {
                ids.add(edge.to());
            }
            if (!to.pattern() && to.key().equals(key)) {
                ids.add(edge.from());
            }
        }
        return ids.stream().map(source.nodes()::get).toList();
    }

    public static PlanGraphMaterials create(PlanGraph source) {
        var nodes = new ArrayList<PlanGraph.Node>();
        var edges = new ArrayList<PlanGraph.Edge>();
        var relations = new ArrayList<Relation>();
        // Maps each material node's source index to its index in the new graph; pattern slots stay
        // -1 and are never read as edge ends.
        var ids = new int[source.nodes().size()];
        Arrays.fill(ids, -1);
        var inputs = new ArrayList<List<PlanGraph.Edge>>();
        var outputs = new ArrayList<List<PlanGraph.Edge>>();
        for (int i = 0; i < ids.length; i++) {
            var node = source.nodes().get(i);
            if (!node.pattern()) {
                ids[i] = nodes.size();
                nodes.add(node);
            }
            inputs.add(new ArrayList<>());
            outputs.add(new ArrayList<>());
        }
        for (var edge : source.edges()) {
            if (!source.nodes().get(edge.from()).pattern()
                    && source.nodes().get(edge.to()).pattern()) {
                inputs.get(edge.to()).add(edge);
                continue;
            }
            if (source.nodes().get(edge.from()).pattern()
                    && !source.nodes().get(edge.to()).pattern()) {
                outputs.get(edge.from()).add(edge);
                continue;
            }
            // Material-to-material and pattern-to-pattern edges are rejected, so the cross product
            // below only sees material ends.
            throw new IllegalArgumentException("生产图必须使用物料与样板交替连接");
        }
        for (int i = 0; i < ids.length; i++) {
            for (var input : inputs.get(i)) {
                for (var output : outputs.get(i)) {
                    // Edges grow as inputs times outputs per pattern; at 60,000 the whole result
                    // is replaced by an empty graph with a problem message and no relations.
                    if (edges.size() == 60_000) {
                        LogUtils.getLogger().warn("物料生产图超过 60000 条展示关系");
                        return new PlanGraphMaterials(
                                source,
                                new PlanGraph(List.of(), List.of(), "物料生产图超过 60000 条关系上限"),
                                List.of());
                    }
                    // Carries the input amount; alternative is set if either side is, and
                    // remainder comes from the output. A pattern with 2 inputs and 3 outputs
                    // yields 6 edges.
                    edges.add(new PlanGraph.Edge(
                            ids[input.from()], ids[output.to()], input.amount(),
                            false, input.alternative() || output.alternative(), output.remainder()));
                    relations.add(new Relation(source.nodes().get(i), input.amount(), output.amount()));
                }
            }
        }
        return new PlanGraphMaterials(source,
                new PlanGraph(nodes, edges, source.problem()),
                relations);
    }
}

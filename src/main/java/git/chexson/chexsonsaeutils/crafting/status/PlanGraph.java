/*
 * Builds an immutable, size-checked graph of a crafting plan, where nodes are materials (one per
 * AEKey) or patterns, and weighted edges link inputs to patterns and patterns to outputs and
 * remainders. fromPlan derives the graph from an ICraftingPlan, and attach stores it on a summary
 * that implements EnhancedCraftingPlanSummary. write and read carry the graph over a
 * registry-aware buffer, sending the problem string first, then the nodes, then the edges, with
 * every amount sent as a decimal string. read rebuilds the graph through the canonical
 * constructor, so its limits and index checks apply to received data too.
 */
package git.chexson.chexsonsaeutils.crafting.status;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.me.crafting.CraftingPlanSummary;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.crafting.recursive.SelectedInputsPlan;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import io.netty.buffer.Unpooled;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record PlanGraph(List<Node> nodes, List<Edge> edges, String problem) {
    public PlanGraph(List<Node> nodes, List<Edge> edges) {
        this(nodes, edges, "");
    }
    public static final PlanGraph EMPTY = new PlanGraph(List.of(), List.of());

    /**
     * List.copyOf rejects null elements. The caps of 20,000 nodes and 60,000 edges match those
     * applied by read. Each edge endpoint must index an existing node: with 3 nodes, an edge to
     * index 3 is rejected.
     */
    public PlanGraph(List<Node> nodes, List<Edge> edges, String problem) {
        nodes = List.copyOf(nodes); edges = List.copyOf(edges); Objects.requireNonNull(problem);
        if (nodes.size() > 20_000 || edges.size() > 60_000) throw new IllegalArgumentException("合成图规模超过传输限制");
        for (Edge e : edges) if (e.from < 0 || e.to < 0 || e.from >= nodes.size() || e.to >= nodes.size()) throw new IllegalArgumentException("合成图边引用无效");
        this.nodes = nodes; this.edges = edges; this.problem = problem;
    }

    public static void attach(CraftingPlanSummary summary, ICraftingPlan plan) {
        // Summaries that do not implement the interface are left unchanged. A RuntimeException
        // from fromPlan is logged and replaced by an empty graph whose problem holds the error
        // message.
        if (summary instanceof EnhancedCraftingPlanSummary enhanced) try { enhanced.chexsonsaeutils$setGraph(fromPlan(plan)); }
        catch (RuntimeException error) { LogUtils.getLogger().error("构建合成预览图失败", error);
            enhanced.chexsonsaeutils$setGraph(new PlanGraph(List.of(), List.of(), "构建合成图失败：" + error.getMessage())); }
    }

    /**
     * When pattern is true, key is the pattern's definition. The amounts must be non-null and not
     * negative; zero is allowed.
     */
    public record Node(AEKey key, boolean pattern, BigInteger amount, BigInteger stored, BigInteger missing) {
        public Node { Objects.requireNonNull(key); positive(amount); positive(stored); positive(missing); }
    }
    /**
     * input marks material-to-pattern edges, alternative marks slots with more than one option,
     * and remainder marks pattern-to-leftover edges; the five-argument form sets remainder to
     * false.
     */
    public record Edge(int from, int to, BigInteger amount, boolean input, boolean alternative, boolean remainder) {
        public Edge(int from, int to, BigInteger amount, boolean input, boolean alternative) { this(from, to, amount, input, alternative, false); }
        public Edge { positive(amount); }
    }

    /**
     * Only null and negative values fail; zero passes despite the name.
     */
    private static void positive(BigInteger n) { if (n == null || n.signum() < 0) throw new IllegalArgumentException("合成图数量无效"); }

    /**
     * Node ids are list indexes.
     */
    public static PlanGraph fromPlan(ICraftingPlan plan) {
        var counts = PlanSummaryAmounts.fromPlan(plan); List<Node> nodes = new ArrayList<>(); List<Edge> edges = new ArrayList<>();
        Map<AEKey, Integer> ids = new LinkedHashMap<>();
        // Each key gets one node on first use, memoized in ids. The final output takes the wide
        // final-output value, and other keys take their crafting count, or zero.
        Function<AEKey, Integer> material = key -> ids.computeIfAbsent(key, k -> {
            int id = nodes.size(); BigInteger amount = k.equals(plan.finalOutput().what()) ? WideAmountPlanCarrier.resolveFinalOutput(plan).exactValue() : counts.crafting().getOrDefault(k, BigInteger.ZERO);
            nodes.add(new Node(k, false, amount, counts.stored().getOrDefault(k, BigInteger.ZERO), counts.missing().getOrDefault(k, BigInteger.ZERO))); return id; });
        // The final output is added first, so it is node 0. Stored and missing keys follow in
        // toString order for a stable layout; keys that already have a node reuse it.
        material.apply(plan.finalOutput().what()); var keys = new HashSet<AEKey>(); keys.addAll(counts.stored().keySet()); keys.addAll(counts.missing().keySet());
        keys.stream().sorted(Comparator.comparing(AEKey::toString)).forEach(material::apply);
        // Wide craft counts take precedence, and patternTimes only fills patterns missing from
        // them. Patterns are processed in definition-toString order.
        Map<IPatternDetails, BigInteger> times = new LinkedHashMap<>(WideAmountPlanCarrier.resolveWideCrafts(plan).entries()); plan.patternTimes().forEach((p, n) -> times.putIfAbsent(p, BigInteger.valueOf(n)));
        times.entrySet().stream().sorted(Comparator.comparing(e -> e.getKey().getDefinition().toString())).forEach(entry -> {
            // A pattern with zero runs gets no node or edges. A pattern node's amount is its run
            // count n, with stored and missing set to zero.
            var p = entry.getKey(); BigInteger n = entry.getValue(); if (n.signum() == 0) return; int id = nodes.size(); nodes.add(new Node(p.getDefinition(), true, n, BigInteger.ZERO, BigInteger.ZERO));
            // A non-empty selection yields one input edge per selected key, weighted n × amount.
            // Otherwise each option of each slot is weighted n × option amount × slot multiplier:
            // with n=3, amount 2 and multiplier 4, the edge weight is 24.
            Map<AEKey, Long> selected = plan instanceof SelectedInputsPlan s ? s.chexsonsaeutils$dyeableSelectedPatternInputs().get(p.getDefinition()) : null;
            if (selected != null && !selected.isEmpty()) selected.forEach((key, amount) -> edges.add(new Edge(material.apply(key), id, n.multiply(BigInteger.valueOf(amount)), true, false)));
            else for (var input : p.getInputs()) { var options = input.getPossibleInputs(); for (var option : options) edges.add(new Edge(material.apply(option.what()), id, n.multiply(BigInteger.valueOf(option.amount())).multiply(BigInteger.valueOf(input.getMultiplier())), true, options.length > 1)); }
            // Remainder edges are weighted n × multiplier, ignoring the option amount, so n=3 with
            // multiplier 4 gives 12. When a selection exists, only selected options count.
            for (var input : p.getInputs()) for (var option : input.getPossibleInputs()) if (selected == null || selected.isEmpty() || selected.containsKey(option.what())) { var remainder = input.getRemainingKey(option.what()); if (remainder != null) edges.add(new Edge(id, material.apply(remainder), n.multiply(BigInteger.valueOf(input.getMultiplier())), false, input.getPossibleInputs().length > 1, true)); }
            // Each output edge carries n × output amount.
            for (var output : p.getOutputs()) edges.add(new Edge(id, material.apply(output.what()), n.multiply(BigInteger.valueOf(output.amount())), false, false)); });
        return new PlanGraph(nodes, edges);
    }

    /**
     * The body is serialized into a temporary buffer first so its size can be measured. Above 512
     * KiB, a replacement problem and two zero counts are written instead, so the reader gets an
     * empty graph carrying the message. The temporary buffer is always released in finally.
     */
    public void write(RegistryFriendlyByteBuf b) {
        RegistryFriendlyByteBuf temporary = new RegistryFriendlyByteBuf(Unpooled.buffer(), b.registryAccess());
        try { writeBody(temporary);
            if (temporary.readableBytes() > 512 * 1024) { LogUtils.getLogger().warn("合成图同步超过 512 KiB：{} 字节", temporary.readableBytes()); b.writeUtf("合成图超过 512 KiB 同步上限"); b.writeVarInt(0); b.writeVarInt(0); return; }
            b.writeUtf(problem); b.writeBytes(temporary);
        } finally { temporary.release(); }
    }
    /**
     * The field order here must match read exactly.
     */
    private void writeBody(RegistryFriendlyByteBuf b) { b.writeVarInt(nodes.size()); for (var n : nodes) { AEKey.writeKey(b, n.key); b.writeBoolean(n.pattern); number(b, n.amount); number(b, n.stored); number(b, n.missing); }
        b.writeVarInt(edges.size()); for (var e : edges) { b.writeVarInt(e.from); b.writeVarInt(e.to); number(b, e.amount); b.writeBoolean(e.input); b.writeBoolean(e.alternative); b.writeBoolean(e.remainder); } }
    /**
     * Counts are bounded before any list is allocated. Java evaluates arguments left to right, so
     * reordering the Node or Edge constructor arguments would misread the stream.
     */
    public static PlanGraph read(RegistryFriendlyByteBuf b) { String problem = b.readUtf(); int size = bounded(b.readVarInt(), 20_000); List<Node> nodes = new ArrayList<>(size); for (int i=0;i<size;i++) nodes.add(new Node(AEKey.readKey(b), b.readBoolean(), number(b), number(b), number(b)));
        size = bounded(b.readVarInt(), 60_000); List<Edge> edges = new ArrayList<>(size); for (int i=0;i<size;i++) edges.add(new Edge(b.readVarInt(), b.readVarInt(), number(b), b.readBoolean(), b.readBoolean(), b.readBoolean())); return new PlanGraph(nodes, edges, problem); }
    private static int bounded(int n, int max) { if (n < 0 || n > max) throw new IllegalArgumentException("合成图计数无效"); return n; }
    /**
     * The decimal text is capped at 4096 characters on both write and read; a negative value read
     * back throws.
     */
    private static void number(RegistryFriendlyByteBuf b, BigInteger n) { b.writeUtf(n.toString(), 4096); }
    private static BigInteger number(RegistryFriendlyByteBuf b) { BigInteger n = new BigInteger(b.readUtf(4096)); positive(n); return n; }
}

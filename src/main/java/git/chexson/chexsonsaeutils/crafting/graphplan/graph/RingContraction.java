/*
 * Finds crafting loops among patterns and turns each loop that can be compressed into ring macros.
 * Patterns and the keys they output become nodes of one graph, with an edge from each pattern to
 * every key it outputs and from each plain input key to the pattern that consumes it. Strongly
 * connected components with more than one node are loops; each one's patterns go to
 * CompressedRing, and every usable entry point becomes one RingMacro with its startup seeds. The
 * result also classifies the whole set as acyclic, fully compressible, or holding at least one
 * loop that yielded no macro.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.depgraph.DependencyGraphs;
import git.chexson.chexsonsaeutils.crafting.recursive.CompressedRing;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursiveRingPlanner;
import git.chexson.chexsonsaeutils.crafting.recursive.RingId;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RingContraction {
	private RingContraction() {}

	public record Analysis(CraftGraph.CycleKind cycleKind, List<RingMacro> macros) {}

	public static List<RingMacro> contract(Map<AEKey, List<GraphPattern>> producers) {
		if (producers == null || producers.isEmpty()) return List.of();
		ArrayList<IPatternDetails> patterns = new ArrayList<>();
		for (List<GraphPattern> routes : producers.values()) {
			// Several routes can share one source pattern; analyzePatterns drops the repeats by
			// identity.
			for (GraphPattern pattern : routes) patterns.add(pattern.source());
		}
		return analyzePatterns(patterns).macros();
	}

	public static List<RingMacro> contractPatterns(Collection<? extends IPatternDetails> patterns) {
		return analyzePatterns(patterns).macros();
	}

	/**
	 * Contract exact pattern identities, not output-key routes.
	 *
	 * <p>Builds a key/pattern graph, finds its strongly connected components and turns each cyclic
	 * component that compresses into a calculable ring into one macro per usable entry point.</p>
	 */
	public static Analysis analyzePatterns(Collection<? extends IPatternDetails> rawPatterns) {
		// Null or empty input gives NONE with no macros.
		if (rawPatterns == null || rawPatterns.isEmpty()) return new Analysis(CraftGraph.CycleKind.NONE, List.of());
		Map<AEKey, Integer> keyIndex = new LinkedHashMap<>();
		ArrayList<IPatternDetails> patterns = new ArrayList<>();
		Set<IPatternDetails> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (IPatternDetails pattern : rawPatterns) {
			// Duplicates are detected by identity, so equal but distinct pattern objects are both
			// kept.
			if (pattern == null || !seen.add(pattern)) continue;
			patterns.add(pattern);
			for (GenericStack output : pattern.getOutputs()) {
				if (output == null || output.what() == null || output.amount() <= 0L) continue;
				// Key indices follow first-seen order, so keys take node numbers 0..keyCount-1 and
				// patterns follow at keyCount + patternIndex.
				keyIndex.computeIfAbsent(output.what(), ignored -> keyIndex.size());
			}
		}
		int keyCount = keyIndex.size();
		int nodeCount = keyCount + patterns.size();
		// With no positively sized output there is no key node, so no loop can exist.
		if (keyCount == 0 || patterns.isEmpty()) return new Analysis(CraftGraph.CycleKind.NONE, List.of());
		IntArrayList[] edges = new IntArrayList[nodeCount];
		for (int patternIndex = 0; patternIndex < patterns.size(); patternIndex++) {
			IPatternDetails pattern = patterns.get(patternIndex);
			int patternNode = keyCount + patternIndex;
			for (GenericStack output : pattern.getOutputs()) {
				if (output == null || output.what() == null || output.amount() <= 0L) continue;
				addEdge(edges, patternNode, keyIndex.get(output.what()));
			}
			// Input edges point only at produced keys; an input nobody produces adds no edge.
			for (IPatternDetails.IInput input : pattern.getInputs()) {
				int inputKeyNode = normalInputKeyNode(input, keyIndex);
				if (inputKeyNode >= 0) addEdge(edges, inputKeyNode, patternNode);
			}
		}
		int[][] successors = new int[nodeCount][];
		int[] empty = new int[0];
		// Nodes without edges share one empty array.
		for (int node = 0; node < nodeCount; node++) successors[node] = edges[node] == null ? empty : edges[node].toIntArray();
		List<List<Integer>> components = DependencyGraphs.stronglyConnectedComponents(successors);
		// componentOf maps each node to its component index, which componentSourcesOf reads.
		int[] componentOf = DependencyGraphs.assertCondensationAcyclic(components, successors);
		int cyclicComponents = 0;
		int compressedComponents = 0;
		List<RingMacro> macros = new ArrayList<>();
		for (int componentId = 0; componentId < components.size(); componentId++) {
			// Edges only join a key to a pattern, so a component needs at least two nodes to
			// contain a loop; single nodes are skipped.
			if (components.get(componentId).size() <= 1) continue;
			cyclicComponents++;
			Set<IPatternDetails> sources = componentSourcesOf(componentId, componentOf, keyCount, patterns);
			// Only pattern nodes become ring sources; key nodes just link them.
			if (sources.isEmpty()) continue;
			CompressedRing ring = CompressedRing.calculate(sources);
			if (ring == null || !ring.calculable() || ring.entryPoints().isEmpty()) continue;
			int macroStart = macros.size();
			for (AEKey entry : ring.entryPoints()) {
				if (ring.netOutputs().get(entry) <= 0L) continue;
				// An entry is dropped if its net output is not positive or the planner refuses it
				// as a replacement.
				if (!RecursiveRingPlanner.allowsRingReplacementCandidate(ring, entry)) continue;
				RingId ringId = RingId.of(entry, sources);
				Map<AEKey, PlanAmount> startupSeeds = RingStartupPlan.minimumSeeds(ring.executionRatio());
				if (startupSeeds == null || startupSeeds.isEmpty()) continue;
				macros.add(new RingMacro(ringId, ring.netInputs(), ring.netOutputs(), ring.catalysts(), startupSeeds,
						ring.executionRatio(), ring.memberFlows(), false));
			}
			// A component counts as compressed if it yielded at least one macro.
			if (macros.size() > macroStart) compressedComponents++;
		}
		// For example, two loops where only one gives macros yields UNSUPPORTED_CYCLE; both giving
		// macros yields COMPRESSIBLE.
		CraftGraph.CycleKind cycleKind = cyclicComponents == 0
				? CraftGraph.CycleKind.NONE
				: compressedComponents == cyclicComponents
						? CraftGraph.CycleKind.COMPRESSIBLE
						: CraftGraph.CycleKind.UNSUPPORTED_CYCLE;
		return new Analysis(cycleKind, List.copyOf(macros));
	}

	private static void addEdge(IntArrayList[] edges, int from, int to) {
		if (edges[from] == null) edges[from] = new IntArrayList(2);
		edges[from].add(to);
	}

	/**
	 * Key node of one input: the first possible input whose key some pattern produces, otherwise the
	 * first possible input.
	 *
	 * <p>Returns -1 when the input is missing, empty, has a remaining key, or its key is not produced
	 * by any pattern.</p>
	 */
	private static int normalInputKeyNode(IPatternDetails.IInput input, Map<AEKey, Integer> keyIndex) {
		if (input == null) return -1;
		GenericStack[] possibleInputs = input.getPossibleInputs();
		if (possibleInputs == null || possibleInputs.length == 0 || possibleInputs[0] == null) return -1;
		GenericStack selected = possibleInputs[0];
		// Example: possible inputs [A, B] where only B is produced select B; if neither is
		// produced, A stays selected and the lookup below returns -1.
		for (GenericStack candidate : possibleInputs) {
			if (candidate == null || candidate.what() == null || candidate.amount() <= 0L) continue;
			if (keyIndex.containsKey(candidate.what())) {
				selected = candidate;
				break;
			}
		}
		AEKey inputKey = selected.what();
		// Inputs with a remaining key give no edge, so items returned after use do not form loops.
		if (inputKey == null || selected.amount() <= 0L || input.getRemainingKey(inputKey) != null) return -1;
		return keyIndex.getOrDefault(inputKey, -1);
	}

	private static Set<IPatternDetails> componentSourcesOf(
			int componentId, int[] componentOf, int keyCount, List<IPatternDetails> patterns) {
		Set<IPatternDetails> sources = new LinkedHashSet<>();
		for (int patternIndex = 0; patternIndex < patterns.size(); patternIndex++) {
			// Scans pattern nodes only, keeping the original pattern order in the set.
			if (componentOf[keyCount + patternIndex] == componentId) sources.add(patterns.get(patternIndex));
		}
		return sources;
	}

}

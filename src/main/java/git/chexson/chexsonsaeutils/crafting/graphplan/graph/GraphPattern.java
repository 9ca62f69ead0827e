package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

/**
 * Graph-layer view of one normal pattern output route.
 *
 * <p>A route names a single output key. Preserving {@link #allOutputs()} keeps
 * the other outputs that the same craft also produces.</p>
 */
public record GraphPattern(
		IPatternDetails source,
		AEKey outputKey,
		long outputPerCraft,
		List<GenericStack> allOutputs,
		List<GraphInput> inputs,
		boolean hasSelfFeedingInput) {

	public GraphPattern(
			IPatternDetails source,
			AEKey outputKey,
			long outputPerCraft,
			List<GenericStack> allOutputs,
			List<GraphInput> inputs) {
		this(source, outputKey, outputPerCraft, allOutputs, inputs, computeSelfFeeding(inputs));
	}

	/**
	 * True when any input is CONSUMED_RETURNING. An empty list gives false.
	 */
	public static boolean computeSelfFeeding(List<GraphInput> inputs) {
		for (GraphInput input : inputs) {
			if (input.mode() == GraphInput.Mode.CONSUMED_RETURNING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Equality is by identity, so routes with equal fields stay distinct as set members and map
	 * keys. hashCode must stay identity-based to match.
	 */
	@Override
	public boolean equals(Object other) {
		return this == other;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}

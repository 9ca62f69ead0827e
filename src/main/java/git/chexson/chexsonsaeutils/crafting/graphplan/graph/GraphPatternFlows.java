package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideMath;

/**
 * Wide helpers for graph pattern accounting.
 *
 * <p>Pattern route fields are primitive {@code long}; the sums here are returned as {@link PlanAmount}
 * computed with {@link WideMath}.</p>
 */
public final class GraphPatternFlows {
	private GraphPatternFlows() {}

	/** Self-returning input of {@code key} consumed by one pattern craft, as an exact count. */
	public static PlanAmount selfConsumedPerCraft(GraphPattern pattern, AEKey key) {
		PlanAmount total = PlanAmount.ZERO;
		for (GraphInput input : pattern.inputs()) {
			if (input.mode() != GraphInput.Mode.CONSUMED_RETURNING || !input.key().equals(key)) {
				continue;
			}
			// Each matching input adds amountPerCraft times multiplier, computed with WideMath
			// rather than long arithmetic. For example, 3 per craft with multiplier 4 adds 12.
			total = total.add(WideMath.mul(input.amountPerCraft(), input.multiplier()));
		}
		return total;
	}

	/** Total amount of {@code key} produced by one craft, summed over all outputs of the pattern. */
	public static PlanAmount outputPerCraftOf(GraphPattern pattern, AEKey key) {
		PlanAmount total = PlanAmount.ZERO;
		for (GenericStack output : pattern.allOutputs()) {
			// Sums every output stack with this key, so a key listed twice counts both. With no
			// match the result is ZERO.
			if (output.what().equals(key)) total = total.add(PlanAmount.of(output.amount()));
		}
		return total;
	}
}

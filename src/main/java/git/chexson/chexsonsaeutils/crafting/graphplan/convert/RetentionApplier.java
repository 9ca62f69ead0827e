/*
 * After a graph plan is solved, checks each retaining-ring seed that the craft graph lists as a
 * catalyst by projecting how much of that seed the network would hold once every planned craft has
 * run. The projection starts from the graph's stock of the seed, adds each scheduled pattern's
 * outputs, subtracts its inputs times its craft count, and removes the requested final amount when
 * the seed is also the target. Arithmetic stays in longs until a product or sum overflows or a
 * count is not fast, then continues in PlanAmount for the remaining patterns. Verdicts, with the
 * patterns that make and eat each seed, are joined into one log line.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.convert;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftCounter;
import git.chexson.chexsonsaeutils.bigint.WideMath;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphInput;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphPattern;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.GraphPlanningState;
import git.chexson.chexsonsaeutils.crafting.recursive.CompressedRing;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Post-solve retention check: for each retaining-ring seed key the graph
 * declared as a catalyst, report whether the projected network amount after the
 * whole plan still covers the seed's retained quantity
 * ({@code retained = seedAmount * RETAINED_SEED_COUNT}).
 *
 * <p>Every verdict is diagnostics only: {@link #apply} logs the verdicts and always
 * returns {@code null}.
 */
public final class RetentionApplier {
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Each retaining-ring seed is retained at exactly one unit.
	 */
	private static final long RETAINED_SEED_COUNT = 1L;

	private RetentionApplier() {
	}

	@Nullable
	public static String apply(GraphPlanningState state, CraftGraph graph, long finalAmount) {
		return apply(state, graph, PlanAmount.of(finalAmount));
	}

	/**
	 * Builds one "key: verdict" entry per usable ring seed; rings whose key, ring or catalyst map
	 * is null, or whose per-cycle seed amount is zero or negative, produce no entry. Craft counts
	 * come from the solved state and are only read.
	 */
	@Nullable
	public static String apply(GraphPlanningState state, CraftGraph graph, PlanAmount finalAmount) {
		StringBuilder verdicts = new StringBuilder();
		Map<AEKey, CompressedRing> rings = graph.retainingRingsByCatalyst();
		final WideCraftCounter crafts = state.craftsWide();
		for (var entry : rings.entrySet()) {
			AEKey seedKey = entry.getKey();
			CompressedRing ring = entry.getValue();
			if (seedKey == null || ring == null || ring.catalysts() == null) {
				continue;
			}
			long seedPerCycle = ring.catalysts().get(seedKey);
			if (seedPerCycle <= 0) {
				continue;
			}
			// RETAINED_SEED_COUNT is one, so retained equals seedPerCycle; a seed of 4 per cycle
			// is kept when the projection is at least 4.
			long retained = WideMath.wideMul(RETAINED_SEED_COUNT, seedPerCycle);
			// The projection is clamped at zero, so a plan that eats more seed than it has reports
			// projected=0 and SHORT.
			long projected = PlanFlow.projectedNetworkAmount(crafts, graph, graph.target(), finalAmount, seedKey);
			appendVerdict(verdicts, seedKey,
					"seed=" + seedPerCycle + " projected=" + projected
							+ (projected >= retained ? " kept" : " SHORT") + " "
							+ PlanFlow.describeSeedFlows(crafts, graph, seedKey));
		}
		// Nothing is logged when no ring qualified.
		if (!verdicts.isEmpty()) {
			LOGGER.info("[chexsonsaeutils-retention] {}", verdicts);
		}
		return null;
	}

	/**
	 * Entries are comma-separated; the first gets no leading separator.
	 */
	private static void appendVerdict(StringBuilder verdicts, AEKey key, String verdict) {
		if (!verdicts.isEmpty()) {
			verdicts.append(", ");
		}
		verdicts.append(key).append(": ").append(verdict);
	}

	private static final class PlanFlow {
		/**
		 * Lists up to three patterns that output the seed and up to three that consume it, each as
		 * definition#class, per-craft amount, 'x', craft count, then the graph's starting stock of
		 * the seed. The text feeds no decision.
		 */
		static String describeSeedFlows(WideCraftCounter crafts, CraftGraph graph, AEKey seedKey) {
			StringBuilder makers = new StringBuilder("makes=[");
			StringBuilder eaters = new StringBuilder("eats=[");
			int makerCount = 0;
			int eaterCount = 0;
			for (IPatternDetails source : crafts.keys()) {
				PlanAmount count = crafts.getAmount(source);
				// Patterns with a zero or negative count neither make nor eat anything in this
				// plan.
				if (source == null || count.signum() <= 0) {
					continue;
				}
				long out = 0L;
				if (source.getOutputs() != null) {
					for (GenericStack o : source.getOutputs()) {
						if (o != null && seedKey.equals(o.what())) {
							out += o.amount();
						}
					}
				}
				// This is the largest single slot's need, not a sum over slots; within a slot only
				// the first matching alternative counts, scaled by the multiplier, with
				// multipliers below one taken as one.
				long in = 0L;
				if (source.getInputs() != null) {
					for (var input : source.getInputs()) {
						GenericStack[] possible = input == null ? null : input.getPossibleInputs();
						if (possible == null) {
							continue;
						}
						for (GenericStack s : possible) {
							if (s != null && seedKey.equals(s.what())) {
								in = Math.max(in, s.amount() * Math.max(1, input.getMultiplier()));
								break;
							}
						}
					}
				}
				// The counter keeps rising past three, so later patterns are skipped while only
				// the first appended entry has no separator.
				if (out > 0 && makerCount++ < 3) {
					makers.append(makerCount == 1 ? "" : ", ")
							.append(source.getDefinition()).append('#').append(source.getClass().getSimpleName())
							.append(' ').append(out).append('x').append(count);
				}
				if (in > 0 && eaterCount++ < 3) {
					eaters.append(eaterCount == 1 ? "" : ", ")
							.append(source.getDefinition()).append('#').append(source.getClass().getSimpleName())
							.append(' ').append(in).append('x').append(count);
				}
			}
			return makers.append(']').append(' ').append(eaters.append(']'))
					.append(" graphStock=").append(graph.stock().getOrDefault(seedKey, 0L)).toString();
		}

		/**
		 * Net amount of key after all scheduled crafts, never below zero. Example: stock 5, one
		 * pattern run 3 times taking 2 and giving 1 of key gives 5 - 6 + 3 = 2.
		 */
		static long projectedNetworkAmount(
				WideCraftCounter crafts,
				CraftGraph graph,
				AEKey target,
				PlanAmount finalAmount,
				AEKey key) {
			long fastProjected = graph.stock().getOrDefault(key, 0L);
			// A final amount too wide for a long forces PlanAmount arithmetic from the start,
			// since the closing subtraction could not be done in a long.
			boolean wideMode = !finalAmount.isFast();
			PlanAmount projected = wideMode ? PlanAmount.of(fastProjected) : null;
			for (IPatternDetails source : crafts.keys()) {
				PlanAmount times = crafts.getAmount(source);
				if (source == null || times.signum() <= 0) {
					continue;
				}
				// Patterns the graph compiled use their compiled inputs and outputs; others fall
				// back to the pattern's own inputs and outputs.
				GraphPattern compiled = graph.patternsBySource().get(source);
				if (!wideMode && times.isFast()) {
					long shortTimes = times.fastValue();
					long safe = compiled != null
							? accumulateKeyCompiledLong(compiled, shortTimes, key, fastProjected)
							: accumulateKeyRawLong(source, shortTimes, key, fastProjected);
					// Long.MIN_VALUE signals overflow; fastProjected then still holds the value
					// from before this pattern, so the wide path below redoes this pattern from
					// that value without counting it twice.
					if (safe != Long.MIN_VALUE) {
						fastProjected = safe;
						continue;
					}
				}
				// Once set, wide mode stays for every remaining pattern and for the final
				// subtraction.
				wideMode = true;
				projected = projected != null ? projected : PlanAmount.of(fastProjected);
				projected = compiled != null
						? accumulateKeyCompiled(compiled, times, key, projected)
						: accumulateKeyRaw(source, times, key, projected);
			}
			if (wideMode) {
				// The target's final amount leaves the network with the finished craft, so it is
				// not counted as held.
				if (key.equals(target)) {
					projected = projected.subtract(finalAmount);
				}
				return Math.max(0L, Ae2Amounts.toLong(projected));
			}
			if (key.equals(target)) {
				fastProjected -= finalAmount.fastValue();
			}
			return Math.max(0L, fastProjected);
		}

		/** Long-only net delta of a compiled pattern; returns Long.MIN_VALUE when the arithmetic overflows. */
		private static long accumulateKeyCompiledLong(
				GraphPattern compiled,
				long times,
				AEKey key,
				long projected) {
			for (GraphInput in : compiled.inputs()) {
				// An input without candidates has one fixed key, charged amountPerCraft times the
				// multiplier per craft.
				if (in.extractCandidates() == null) {
					if (in.key().equals(key)) {
						long delta = mul3(in.amountPerCraft(), in.multiplier(), times);
						// A sentinel from mul3 with all three factors nonzero means the product
						// overflowed, so this pattern is handed to the wide path.
						if (delta == Long.MIN_VALUE
								&& (in.amountPerCraft() != 0 && in.multiplier() != 0 && times != 0)) {
							return Long.MIN_VALUE;
						}
						projected = subSaturating(projected, delta);
						if (projected == Long.MIN_VALUE) {
							return Long.MIN_VALUE;
						}
					}
					continue;
				}
				// Among a slot's candidates only the first one matching key is charged, so a key
				// listed twice in one slot is subtracted once.
				boolean counted = false;
				for (GraphInput.Candidate candidate : in.extractCandidates()) {
					if (counted || !candidate.key().equals(key)) {
						continue;
					}
					counted = true;
					long delta = mul3(candidate.amount(), in.multiplier(), times);
					if (delta == Long.MIN_VALUE
							&& (candidate.amount() != 0 && in.multiplier() != 0 && times != 0)) {
						return Long.MIN_VALUE;
					}
					projected = subSaturating(projected, delta);
					if (projected == Long.MIN_VALUE) {
						return Long.MIN_VALUE;
					}
				}
			}
			// Each output stack of key adds its amount times the craft count.
			for (GenericStack out : compiled.allOutputs()) {
				if (!out.what().equals(key)) {
					continue;
				}
				long delta = WideMath.wideMul(out.amount(), times);
				// A product equal to a long bound with nonzero factors is read as overflow of
				// wideMul.
				if ((delta == Long.MAX_VALUE || delta == Long.MIN_VALUE) && out.amount() != 0 && times != 0) {
					return Long.MIN_VALUE;
				}
				projected = addSaturating(projected, delta);
				if (projected == Long.MIN_VALUE) {
					return Long.MIN_VALUE;
				}
			}
			return projected;
		}

		/** Long-only net delta of a raw pattern; returns Long.MIN_VALUE when the arithmetic overflows. */
		private static long accumulateKeyRawLong(IPatternDetails source, long times, AEKey key, long projected) {
			// Same accounting as the compiled variant, but over the pattern's own input slots,
			// skipping null slots, stacks and keys.
			for (var input : source.getInputs()) {
				if (input == null || input.getPossibleInputs() == null) {
					continue;
				}
				boolean counted = false;
				for (GenericStack s : input.getPossibleInputs()) {
					if (s == null || s.what() == null || counted || !s.what().equals(key)) {
						continue;
					}
					counted = true;
					long delta = mul3(s.amount(), input.getMultiplier(), times);
					if (delta == Long.MIN_VALUE && s.amount() != 0 && input.getMultiplier() != 0 && times != 0) {
						return Long.MIN_VALUE;
					}
					projected = subSaturating(projected, delta);
					if (projected == Long.MIN_VALUE) {
						return Long.MIN_VALUE;
					}
				}
			}
			for (GenericStack out : source.getOutputs()) {
				if (out == null || out.what() == null || !out.what().equals(key)) {
					continue;
				}
				long delta = WideMath.wideMul(out.amount(), times);
				if ((delta == Long.MAX_VALUE || delta == Long.MIN_VALUE) && out.amount() != 0 && times != 0) {
					return Long.MIN_VALUE;
				}
				projected = addSaturating(projected, delta);
				if (projected == Long.MIN_VALUE) {
					return Long.MIN_VALUE;
				}
			}
			return projected;
		}

		/**
		 * Multiplies three factors in two steps; a zero factor yields zero, and a bound reached
		 * from nonzero factors yields Long.MIN_VALUE.
		 */
		private static long mul3(long a, long b, long c) {
			long ab = WideMath.wideMul(a, b);
			// A bound value from nonzero factors is read as overflow of either product and is
			// reported as the sentinel.
			if ((ab == Long.MAX_VALUE || ab == Long.MIN_VALUE) && a != 0 && b != 0) {
				return Long.MIN_VALUE;
			}
			long abc = WideMath.wideMul(ab, c);
			if ((abc == Long.MAX_VALUE || abc == Long.MIN_VALUE) && ab != 0 && c != 0) {
				return Long.MIN_VALUE;
			}
			return abc;
		}

		/**
		 * Returns Long.MIN_VALUE if either operand already is the sentinel or the sum wraps.
		 */
		private static long addSaturating(long a, long b) {
			long result = a + b;
			if (a == Long.MIN_VALUE || b == Long.MIN_VALUE) {
				return Long.MIN_VALUE;
			}
			// A sum wraps only when its sign differs from both operands, e.g. Long.MAX_VALUE + 1
			// turns negative from two positive inputs.
			if (((a ^ result) & (b ^ result)) < 0L) {
				return Long.MIN_VALUE;
			}
			return result;
		}

		/**
		 * Returns Long.MIN_VALUE if either operand is the sentinel or the difference wraps.
		 */
		private static long subSaturating(long a, long b) {
			if (a == Long.MIN_VALUE || b == Long.MIN_VALUE) {
				return Long.MIN_VALUE;
			}
			long result = a - b;
			// A difference wraps only when a and b differ in sign and the result's sign differs
			// from a, e.g. Long.MIN_VALUE + 1 minus 2.
			if (((a ^ b) & (a ^ result)) < 0L) {
				return Long.MIN_VALUE;
			}
			return result;
		}

		/** Compiled-pattern net delta of the key; each candidate key is counted once per input. */
		private static PlanAmount accumulateKeyCompiled(
				GraphPattern compiled,
				PlanAmount times,
				AEKey key,
				PlanAmount projected) {
			// Uses the same rules as the long variant without overflow limits; the caller passes
			// in the running projection and gets the updated one back.
			for (GraphInput in : compiled.inputs()) {
				if (in.extractCandidates() == null) {
					if (in.key().equals(key)) {
						projected = projected.subtract(
								WideMath.mul(in.amountPerCraft(), in.multiplier()).multiply(times));
					}
					continue;
				}
				// The set can only ever hold key, so each slot charges key at most once, as in the
				// long variant.
				Set<AEKey> seen = new HashSet<>();
				for (GraphInput.Candidate candidate : in.extractCandidates()) {
					if (candidate.key().equals(key) && seen.add(candidate.key())) {
						projected = projected.subtract(
								WideMath.mul(candidate.amount(), in.multiplier()).multiply(times));
					}
				}
			}
			// Output amounts are widened to PlanAmount before multiplying, so no intermediate long
			// product can wrap.
			for (GenericStack out : compiled.allOutputs()) {
				if (out.what().equals(key)) {
					projected = projected.add(PlanAmount.of(out.amount()).multiply(times));
				}
			}
			return projected;
		}

		/** Raw-pattern net delta of the key with per-key candidate deduplication. */
		private static PlanAmount accumulateKeyRaw(IPatternDetails source, PlanAmount times, AEKey key, PlanAmount projected) {
			for (var input : source.getInputs()) {
				if (input == null || input.getPossibleInputs() == null) {
					continue;
				}
				// As in the compiled variant, this limits each slot to one charge for key even
				// when it lists key more than once.
				Set<AEKey> seen = new HashSet<>();
				for (GenericStack s : input.getPossibleInputs()) {
					if (s == null || s.what() == null || !s.what().equals(key)) {
						continue;
					}
					if (seen.add(s.what())) {
						projected = projected.subtract(WideMath.mul(s.amount(), input.getMultiplier()).multiply(times));
					}
				}
			}
			// Null output stacks or keys are skipped here, unlike the compiled path, which reads
			// every output directly.
			for (GenericStack out : source.getOutputs()) {
				if (out == null || out.what() == null) {
					continue;
				}
				if (out.what().equals(key)) {
					projected = projected.add(PlanAmount.of(out.amount()).multiply(times));
				}
			}
			return projected;
		}
	}
}

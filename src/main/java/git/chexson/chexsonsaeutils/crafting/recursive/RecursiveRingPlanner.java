/*
 * Decides whether a compressed crafting ring may be used for recursive replacement. The ring must
 * be non-null, report itself calculable, have a catalyst, and list the stripped output among its
 * entry points. One member pattern must also produce something that a member accepts as input. All
 * checks are stateless static predicates.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Pure ring predicates used while deciding when recursive replacement is valid. */
public final class RecursiveRingPlanner {
    private RecursiveRingPlanner() {}

    public static boolean isCompressedRingCalculable(final @Nullable CompressedRing ring) {
        return ring != null && ring.calculable();
    }

    public static boolean allowsRingReplacementCandidate(
            final @Nullable CompressedRing ring, final @Nullable AEKey strippedOutput) {
        // Calculability is checked first, so the recursion test only runs on a non-null ring.
        return isCompressedRingCalculable(ring) && isTrueRecursiveRing(ring, strippedOutput);
    }

    public static boolean isTrueRecursiveRing(final CompressedRing ring, final @Nullable AEKey strippedOutput) {
        if (ring == null || ring.catalysts().isEmpty() || strippedOutput == null
                || !ring.entryPoints().contains(strippedOutput)) {
            return false;
        }

        // Members are the execution-ratio keys. The search stops at the first producer/consumer
        // match, and a pattern consuming its own output also counts.
        final Set<IPatternDetails> members = ring.executionRatio().keySet();
        for (final IPatternDetails producer : members) {
            for (final GenericStack output : producer.getOutputs()) {
                if (output == null || output.what() == null) {
                    continue;
                }
                for (final IPatternDetails consumer : members) {
                    if (consumesInput(consumer, output.what())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An input matches if any of its possible stacks satisfies AEKey.matches. Null inputs and null
     * candidate lists are skipped.
     */
    private static boolean consumesInput(final IPatternDetails pattern, final AEKey key) {
        for (final IPatternDetails.IInput input : pattern.getInputs()) {
            if (input == null || input.getPossibleInputs() == null) {
                continue;
            }
            for (final GenericStack possibleInput : input.getPossibleInputs()) {
                if (possibleInput != null && key.matches(possibleInput)) {
                    return true;
                }
            }
        }
        return false;
    }
}

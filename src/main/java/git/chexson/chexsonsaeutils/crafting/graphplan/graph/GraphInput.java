/*
 * Describes one input slot of a graph pattern: the key with its per-craft amount and multiplier,
 * how the input is used (Mode), and optional remainder, extraction candidates and valid variants.
 * ActiveRouteSelection draws no dependency edge for RETURNED, CONSUMED_RETURNING or self-blocked
 * inputs. When extraction candidates are present, they are used instead of key.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.graph;

import appeng.api.stacks.AEKey;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public record GraphInput(
        AEKey key,
        long amountPerCraft,
        long multiplier,
        GraphInput.Mode mode,
        @Nullable AEKey remainderKey,
        @Nullable List<GraphInput.Candidate> extractCandidates,
        @Nullable Set<AEKey> validVariants,
        boolean selfBlocked) {
    @Nullable public AEKey remainderKey() { return remainderKey; }
    @Nullable public List<Candidate> extractCandidates() { return extractCandidates; }
    @Nullable public Set<AEKey> validVariants() { return validVariants; }

    public enum Mode {
        NORMAL,
        RETURNED,
        FINITE_USE,
        CONSUMED_RETURNING
    }

    public record Candidate(AEKey key, long amount) {}
}

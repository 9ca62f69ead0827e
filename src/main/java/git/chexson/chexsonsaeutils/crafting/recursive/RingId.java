/*
 * Identifies a ring by an optional entry-point key plus an integer fingerprint of its member
 * patterns, so equal member collections give equal ids in any iteration order. Each member is
 * hashed from its outputs, input multipliers, candidates and remainders. The per-member hashes are
 * sorted before being combined.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Ring identity independent of member pattern order. */
public record RingId(@Nullable AEKey entryPoint, int memberFingerprint) {
    /**
     * Drops the entry point so rings with the same members compare equal whichever key they were
     * entered through.
     */
    public RingId startupIdentity() {
        return new RingId(null, memberFingerprint);
    }

    public static RingId of(@Nullable AEKey entryPoint, @Nullable Collection<? extends IPatternDetails> members) {
        return new RingId(entryPoint, fingerprintOf(members));
    }

    private static int fingerprintOf(@Nullable Collection<? extends IPatternDetails> members) {
        // A single null pattern also yields 0.
        if (members == null || members.isEmpty()) {
            return 0;
        }
        final List<Integer> memberHashes = new ArrayList<>(members.size());
        for (final IPatternDetails pattern : members) {
            memberHashes.add(pattern == null ? 0 : planningFingerprint(pattern));
        }
        // Sorting removes order: member hashes 5 and 3 become [3,5], giving (0*31+3)*31+5 = 98
        // either way; duplicates are kept.
        memberHashes.sort(Integer::compare);

        int fingerprint = 0;
        for (final int hash : memberHashes) {
            fingerprint = fingerprint * 31 + hash;
        }
        return fingerprint;
    }

    private static int planningFingerprint(final IPatternDetails pattern) {
        int fingerprint = 1;
        for (final GenericStack output : pattern.getOutputs()) {
            fingerprint = fingerprint * 31 + (output == null ? 0 : output.hashCode());
        }
        for (final IPatternDetails.IInput input : pattern.getInputs()) {
            fingerprint = fingerprint * 31 + Long.hashCode(input.getMultiplier());
            for (final GenericStack candidate : input.getPossibleInputs()) {
                fingerprint = fingerprint * 31 + (candidate == null ? 0 : candidate.hashCode());
                if (candidate != null) {
                    // Each candidate's remaining key is mixed in, so what an input leaves behind
                    // also affects the hash.
                    final AEKey remainder = input.getRemainingKey(candidate.what());
                    fingerprint = fingerprint * 31 + (remainder == null ? 0 : remainder.hashCode());
                }
            }
        }
        return fingerprint;
    }
}

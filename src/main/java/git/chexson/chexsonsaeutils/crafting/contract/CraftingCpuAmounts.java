/*
 * Groups three amount maps (stored, active and pending) for a crafting CPU, each keyed by a stack
 * key with a BigInteger amount.
 */
package git.chexson.chexsonsaeutils.crafting.contract;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

/**
 * Immutable amount maps keyed by AE2 stack keys.
 */
public record CraftingCpuAmounts(
                                 Map<AEKey, BigInteger> stored,
                                 Map<AEKey, BigInteger> active,
                                 Map<AEKey, BigInteger> pending) {
    /**
     * Map.copyOf detaches each map from the caller's copy and throws NullPointerException on a
     * null map, key or value.
     */
    public CraftingCpuAmounts {
        stored = Map.copyOf(stored);
        active = Map.copyOf(active);
        pending = Map.copyOf(pending);
    }
}

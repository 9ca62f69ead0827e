/*
 * Reports network-wide supply as a snapshot split into finite exact amounts and unbounded keys.
 * The record copies both collections and rejects negative finite amounts, while zero is allowed.
 */
package git.chexson.chexsonsaeutils.api.storage;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

public interface ExactNetworkSupply {
    Snapshot readExactSupply();

    record Snapshot(Map<AEKey, BigInteger> finite, Set<AEKey> unbounded) {
        public Snapshot {
            finite = Map.copyOf(finite);
            unbounded = Set.copyOf(unbounded);
            if (finite.values().stream().anyMatch(amount -> amount.signum() < 0))
                throw new IllegalArgumentException("网络库存不得为负");
        }
    }
}

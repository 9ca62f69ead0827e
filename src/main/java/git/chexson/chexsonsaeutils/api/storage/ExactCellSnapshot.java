/*
 * Immutable record of one storage's exact contents, tagged with an identity and a revision. The
 * constructor rejects a null identity, copies the map, and refuses any amount that is zero or
 * negative. amount() returns zero for keys that are not present.
 */
package git.chexson.chexsonsaeutils.api.storage;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * 存储的不可变精确内容快照；仅含正库存，缺失的键按零计。
 */
public record ExactCellSnapshot(UUID identity, long revision, Map<AEKey, BigInteger> amounts) {
    public ExactCellSnapshot {
        Objects.requireNonNull(identity, "存储身份");
        // Map.copyOf also throws on null keys or values, so a null amount fails here before the
        // sign check runs.
        amounts = Map.copyOf(amounts);
        amounts.forEach((key, amount) -> {
            if (amount.signum() <= 0) throw new IllegalArgumentException("精确快照仅允许正库存");
        });
    }

    public BigInteger amount(AEKey key) {
        return amounts.getOrDefault(key, BigInteger.ZERO);
    }
}

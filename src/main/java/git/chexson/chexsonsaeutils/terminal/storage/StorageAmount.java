/*
 * Non-negative big-integer quantity that may instead be unbounded; adding anything to an unbounded
 * amount gives an unbounded result.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import java.math.BigInteger;
import java.util.Objects;

public record StorageAmount(BigInteger value, boolean unbounded) {
    public static final StorageAmount ZERO = new StorageAmount(BigInteger.ZERO, false);

    public StorageAmount {
        Objects.requireNonNull(value, "数量");
        // Amounts are never negative, and an unbounded amount always carries a zero value.
        if (value.signum() < 0 || unbounded && value.signum() != 0) {
            throw new IllegalArgumentException("库存数量语义错误");
        }
    }

    public static StorageAmount finite(BigInteger value) {
        return new StorageAmount(value, false);
    }

    public static StorageAmount infinite() {
        return new StorageAmount(BigInteger.ZERO, true);
    }

    public StorageAmount add(StorageAmount other) {
        return unbounded || other.unbounded ? infinite() : finite(value.add(other.value));
    }

    /**
     * Any unbounded amount ranks above every finite one, since Boolean.compare puts true after
     * false; two finite amounts compare by value, and two unbounded ones are equal because both
     * values are zero.
     */
    public int compareTo(StorageAmount other) {
        return unbounded == other.unbounded
                ? value.compareTo(other.value)
                : Boolean.compare(unbounded, other.unbounded);
    }
}

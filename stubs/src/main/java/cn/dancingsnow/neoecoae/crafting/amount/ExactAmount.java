// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.amount.ExactAmount: an exact amount or an unbounded one.
package cn.dancingsnow.neoecoae.crafting.amount;

import java.math.BigInteger;
import java.util.Objects;

public record ExactAmount(BigInteger value, boolean infinite) {
    public ExactAmount {
        Objects.requireNonNull(value, "value");
    }

    public static ExactAmount finite(BigInteger value) {
        if (value.signum() < 0) throw new IllegalArgumentException("Exact amount must not be negative: " + value);
        return new ExactAmount(value, false);
    }

    public static ExactAmount unbounded() {
        return new ExactAmount(BigInteger.ZERO, true);
    }
}

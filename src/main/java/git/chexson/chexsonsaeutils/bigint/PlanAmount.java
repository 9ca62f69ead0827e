/*
 * Holds an exact signed integer in a long while it fits, and in a BigInteger only when it does
 * not. Instances come only from the of factories and a shared cache, so the form is canonical:
 * wide is set exactly when the value lies outside the long range, and the values -16 to 16 are
 * single shared objects. Each arithmetic method first tries a long fast path with an overflow
 * test. Otherwise it recomputes in BigInteger and narrows the result again through of(BigInteger).
 */
package git.chexson.chexsonsaeutils.bigint;

import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * A plan-internal count stored as a long, promoting to a {@link BigInteger} only when the value
 * does not fit in a long.
 */
public final class PlanAmount implements Comparable<PlanAmount> {
    private static final int SMALL_CACHE_RADIUS = 16;
    /**
     * Holds one shared instance per value from -16 to 16, stored at index value plus 16, so -16
     * sits at 0 and 16 at 32.
     */
    private static final PlanAmount[] SMALL_CACHE = new PlanAmount[(SMALL_CACHE_RADIUS * 2) + 1];

    static {
        for (int value = -SMALL_CACHE_RADIUS; value <= SMALL_CACHE_RADIUS; value++) {
            SMALL_CACHE[value + SMALL_CACHE_RADIUS] = new PlanAmount(value, null);
        }
    }

    /**
     * These run after the cache block, so ZERO and ONE are the cached objects. Every zero or one
     * made anywhere comes from that cache, so the identity checks in the arithmetic methods catch
     * all of them.
     */
    public static final PlanAmount ZERO = PlanAmount.of(0L);
    public static final PlanAmount ONE = PlanAmount.of(1L);

    private static final AtomicLong PROMOTIONS = new AtomicLong();
    private static final AtomicLong MAX_BITS = new AtomicLong();

    private final long fast;
    private final @Nullable BigInteger wide;

    private PlanAmount(long fast, @Nullable BigInteger wide) {
        this.fast = fast;
        this.wide = wide;
    }

    public static PlanAmount of(long value) {
        return value >= -SMALL_CACHE_RADIUS && value <= SMALL_CACHE_RADIUS
                ? SMALL_CACHE[(int) value + SMALL_CACHE_RADIUS]
                : new PlanAmount(value, null);
    }

    public static PlanAmount of(BigInteger value) {
        // bitLength excludes the sign, so a value below 64 fits a long. Long.MIN_VALUE has
        // bitLength 63 and stays narrow, while 2^63 has 64 and is promoted.
        return value.bitLength() < Long.SIZE
                ? of(value.longValue())
                : promoted(value);
    }

    private static PlanAmount promoted(BigInteger wide) {
        recordPromotion(wide);
        return new PlanAmount(0L, wide);
    }

    private static void recordPromotion(BigInteger wide) {
        // The promotion count and the largest bit length are recorded only while diagnostics
        // report active.
        if (GraphDiagnostics.active()) {
            PlanAmount.PROMOTIONS.incrementAndGet();
            PlanAmount.MAX_BITS.accumulateAndGet(wide.bitLength(), Math::max);
        }
    }

    static long promotions() {
        return PlanAmount.PROMOTIONS.get();
    }

    static int maxBits() {
        return (int) PlanAmount.MAX_BITS.get();
    }

    public boolean isFast() {
        return this.wide == null;
    }

    public long fastValue() {
        return this.fast;
    }

    public @Nullable BigInteger wideValue() {
        return this.wide;
    }

    public BigInteger exactValue() {
        return this.wide != null ? this.wide : BigInteger.valueOf(this.fast);
    }

    public int signum() {
        return this.wide != null ? this.wide.signum() : Long.signum(this.fast);
    }

    public PlanAmount add(PlanAmount other) {
        if (other == ZERO) {
            return this;
        }
        if (this == ZERO) {
            return other;
        }
        if (this.wide == null && other.wide == null) {
            long sum = this.fast + other.fast;
            // Overflow happens only when both operands share a sign and the sum has the other one,
            // which makes the AND negative. Example: Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE,
            // fails here, and the BigInteger path returns wide 2^63.
            if (((this.fast ^ sum) & (other.fast ^ sum)) >= 0L) {
                return PlanAmount.of(sum);
            }
        }
        return PlanAmount.of(PlanAmount.toBig(this).add(PlanAmount.toBig(other)));
    }

    public PlanAmount subtract(PlanAmount other) {
        if (other == ZERO) {
            return this;
        }
        // This is an identity test only; equal values held in distinct objects take the normal
        // path.
        if (this == other) {
            return ZERO;
        }
        if (this.wide == null && other.wide == null) {
            long difference = this.fast - other.fast;
            // Overflow here needs operands of different sign and a result whose sign differs from
            // this value. For example, Long.MIN_VALUE - 1 is redone in BigInteger.
            if (((this.fast ^ other.fast) & (this.fast ^ difference)) >= 0L) {
                return PlanAmount.of(difference);
            }
        }
        return PlanAmount.of(PlanAmount.toBig(this).subtract(PlanAmount.toBig(other)));
    }

    public PlanAmount multiply(PlanAmount other) {
        if (this == ZERO || other == ZERO) {
            return ZERO;
        }
        if (other == ONE) {
            return this;
        }
        if (this == ONE) {
            return other;
        }
        if (this.wide == null && other.wide == null && WideMath.mulFitsLong(this.fast, other.fast)) {
            return PlanAmount.of(this.fast * other.fast);
        }
        return PlanAmount.of(PlanAmount.toBig(this).multiply(PlanAmount.toBig(other)));
    }

    public PlanAmount divide(PlanAmount other) {
        if (other == ONE) {
            return this;
        }
        if (this.wide == null && other.wide == null) {
            // Long.MIN_VALUE / -1 wraps to Long.MIN_VALUE in long arithmetic, so the exact 2^63
            // comes from negation instead. A zero divisor still throws ArithmeticException from
            // the division below.
            if (this.fast == Long.MIN_VALUE && other.fast == -1L) {
                return this.negate();
            }
            return PlanAmount.of(this.fast / other.fast);
        }
        return PlanAmount.of(PlanAmount.toBig(this).divide(PlanAmount.toBig(other)));
    }

    public PlanAmount ceilDiv(PlanAmount other) {
        if (other == ONE) {
            return this;
        }
        if (this.wide == null && other.wide == null) {
            if (this.fast == Long.MIN_VALUE && other.fast == -1L) {
                return this.negate();
            }
            return PlanAmount.of(Math.ceilDiv(this.fast, other.fast));
        }
        BigInteger dividend = PlanAmount.toBig(this);
        BigInteger divisor = PlanAmount.toBig(other);
        // divideAndRemainder truncates toward zero, so a nonzero remainder with the divisor's sign
        // means the quotient was rounded down, and one is added. Example: 7 / 2 gives 3 remainder
        // 1, raised to 4; -7 / 2 gives -3 remainder -1, kept.
        BigInteger[] quotientRemainder = dividend.divideAndRemainder(divisor);
        BigInteger quotient = quotientRemainder[0];
        BigInteger remainder = quotientRemainder[1];
        if (remainder.signum() != 0 && remainder.signum() == divisor.signum()) {
            quotient = quotient.add(BigInteger.ONE);
        }
        return PlanAmount.of(quotient);
    }

    public PlanAmount floorDiv(PlanAmount other) {
        if (other == ONE) {
            return this;
        }
        if (this.wide == null && other.wide == null) {
            if (this.fast == Long.MIN_VALUE && other.fast == -1L) {
                return this.negate();
            }
            return PlanAmount.of(Math.floorDiv(this.fast, other.fast));
        }
        BigInteger dividend = PlanAmount.toBig(this);
        BigInteger divisor = PlanAmount.toBig(other);
        BigInteger[] quotientRemainder = dividend.divideAndRemainder(divisor);
        BigInteger quotient = quotientRemainder[0];
        BigInteger remainder = quotientRemainder[1];
        // This is the opposite case: a remainder whose sign differs from the divisor's means
        // truncation rounded up. So -7 / 2, with quotient -3 and remainder -1, becomes -4.
        if (remainder.signum() != 0 && remainder.signum() != divisor.signum()) {
            quotient = quotient.subtract(BigInteger.ONE);
        }
        return PlanAmount.of(quotient);
    }

    public PlanAmount remainder(PlanAmount other) {
        if (this.wide == null && other.wide == null) {
            return PlanAmount.of(this.fast % other.fast);
        }
        return PlanAmount.of(PlanAmount.toBig(this).remainder(PlanAmount.toBig(other)));
    }

    public PlanAmount negate() {
        if (this.wide != null) {
            return PlanAmount.of(this.wide.negate());
        }
        // Long.MIN_VALUE has no long negation, so it is negated in BigInteger, giving wide 2^63.
        return this.fast == Long.MIN_VALUE
                ? PlanAmount.of(BigInteger.valueOf(this.fast).negate())
                : PlanAmount.of(-this.fast);
    }

    public PlanAmount min(PlanAmount other) {
        return this.compareTo(other) <= 0 ? this : other;
    }

    public PlanAmount max(PlanAmount other) {
        return this.compareTo(other) >= 0 ? this : other;
    }

    private static BigInteger toBig(PlanAmount amount) {
        return amount.exactValue();
    }

    @Override
    public int compareTo(PlanAmount other) {
        if (this == other) {
            return 0;
        }
        if (this.wide == null && other.wide == null) {
            return Long.compare(this.fast, other.fast);
        }
        if (this.wide == null) {
            // Wide values always lie outside the long range, so a narrow value is below every
            // positive wide value and above every negative one. For example, 5 compared against
            // 2^70 returns -1.
            return -other.wide.signum();
        }
        if (other.wide == null) {
            return this.wide.signum();
        }
        return this.wide.compareTo(other.wide);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by numeric value via compareTo. hashCode agrees because the canonical form
        // gives equal values the same representation.
        return obj instanceof PlanAmount other && this.compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        return this.wide == null ? Long.hashCode(this.fast) : this.wide.hashCode();
    }

    @Override
    public String toString() {
        return this.wide != null ? this.wide.toString() : Long.toString(this.fast);
    }
}

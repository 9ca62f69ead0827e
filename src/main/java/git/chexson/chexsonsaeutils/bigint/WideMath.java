package git.chexson.chexsonsaeutils.bigint;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;

/**
 * The narrow/wide math seam.
 *
 * <p>Funnels amount-ratio multiply/divide/ceiling operations so a single flag
 * switches the legacy floating-point ratio math to exact integer math. With the
 * flag off, {@link #ceilMulDiv}/{@link #floorMulDiv} reproduce the old float
 * expressions; with it on they compute exact integer results, falling back to
 * {@link PlanAmount} when the product does not fit in a {@code long}.
 */
public final class WideMath {

    private WideMath() {
    }

    /**
     * Whether arbitrary-precision amount math is active, as reported by the
     * compatibility config.
     */
    public static boolean wideEnabled() {
        return ChexsonsaeutilsCompatibilityConfig.wideAmountSolverEnabled();
    }

    /**
     * {@code ceil(amount * (total / divisor))} for the allocation and
     * capacity-ceiling ratio sites.
     *
     * <p>With the wide solver enabled it computes the exact-integer
     * {@code ceil((amount * total) / divisor)} via {@link Math#ceilDiv(long,long)}
     * when the product fits in a {@code long}, and via {@link PlanAmount}
     * (converted back with {@code Ae2Amounts.toLong}) otherwise.
     *
     * <p>With it disabled it computes the floating-point ceiling of the legacy
     * expression.
     */
    public static long ceilMulDiv(long amount, long total, long divisor) {
        if (wideEnabled()) {
            // This product may wrap; noOverflow checks it before the wrapped value is used.
            long numerator = amount * total;
            if (noOverflow(amount, total, numerator)) {
                // Math.ceilDiv rounds toward positive infinity and throws on a zero divisor. For
                // example, amount 3, total 5 and divisor 4 give ceil(15 / 4) = 4.
                return Math.ceilDiv(numerator, divisor);
            }
            // The true product escaped `long`: re-derive it exactly and convert the
            // quotient back to the long domain.
            PlanAmount wide = PlanAmount.of(amount).multiply(PlanAmount.of(total));
            return Ae2Amounts.toLong(wide.ceilDiv(PlanAmount.of(divisor)));
        }
        // The legacy path divides first in double. Here a zero divisor does not throw: it yields
        // an infinite or NaN ratio, and the cast saturates or gives 0.
        return (long) Math.ceil(amount * ((double) total / divisor));
    }

    /**
     * {@code floor(amount * (total / divisor))} for the allocation-slice ratio
     * sites. See {@link #ceilMulDiv} for the overflow handling.
     */
    public static long floorMulDiv(long amount, long total, long divisor) {
        if (wideEnabled()) {
            long numerator = amount * total;
            if (noOverflow(amount, total, numerator)) {
                return Math.floorDiv(numerator, divisor);
            }
            // Beyond-`long` product: exact floor division, converted back to the long domain.
            PlanAmount wide = PlanAmount.of(amount).multiply(PlanAmount.of(total));
            return Ae2Amounts.toLong(wide.divide(PlanAmount.of(divisor)));
        }
        return (long) Math.floor(amount * ((double) total / divisor));
    }

    /**
     * Exact {@code a * b} in the arbitrary-precision domain; auto-widens past
     * {@code long}.
     */
    public static PlanAmount mul(long a, long b) {
        return PlanAmount.of(a).multiply(PlanAmount.of(b));
    }

    /** Exact {@code a * b} with a wide multiplicand; auto-widens past {@code long}. */
    public static PlanAmount mul(long a, PlanAmount b) {
        return PlanAmount.of(a).multiply(b);
    }

    /**
     * Wide-capable {@code ceil(amount * (total / divisor))} for a slice ratio whose
     * {@code total} may itself be beyond {@code long}. With the wide solver disabled
     * it uses the legacy float expression. Otherwise, when {@code total} is fast and
     * the product fits in a {@code long}, it uses {@link Math#ceilDiv}; in all other
     * cases it computes the exact ceiling division in the wide domain.
     */
    public static PlanAmount wideCeilMulDiv(long amount, PlanAmount total, long divisor) {
        if (!wideEnabled()) {
            // A wide total is narrowed to a long before the legacy float math runs.
            double legacyTotal = total.isFast() ? total.fastValue() : Ae2Amounts.toLong(total);
            return PlanAmount.of((long) Math.ceil(amount * (legacyTotal / divisor)));
        }
        if (total.isFast()) {
            long planned = total.fastValue();
            long numerator = amount * planned;
            if (noOverflow(amount, planned, numerator)) {
                return PlanAmount.of(Math.ceilDiv(numerator, divisor));
            }
        }
        // Reached for a wide total and for a fast product that overflowed.
        return total.multiply(PlanAmount.of(amount)).ceilDiv(PlanAmount.of(divisor));
    }

    /**
     * {@code a * b} as a {@code long}: a checked primitive multiply, falling back
     * to the {@link PlanAmount} product converted with {@code Ae2Amounts.toLong}
     * when the product escapes {@code long}.
     */
    public static long wideMul(long a, long b) {
        long product = a * b;
        if (noOverflow(a, b, product)) {
            return product;
        }
        return Ae2Amounts.toLong(mul(a, b));
    }

    /**
     * Whether {@code a * b} is exactly representable in {@code long} — the same
     * high-word check {@link #ceilMulDiv} uses.
     */
    public static boolean mulFitsLong(long a, long b) {
        // Skips the multiply; noOverflow would also return true, since both the high word and the
        // sign of a zero product are 0.
        if (a == 0L) {
            return true;
        }
        long product = a * b;
        return noOverflow(a, b, product);
    }

    /**
     * Ceiling division {@code ceil(value / divisor)} for a non-negative
     * {@code value} and positive {@code divisor}: the truncated quotient plus one
     * when there is a remainder.
     */
    public static long ceilDivExact(long value, long divisor) {
        // For example, 7 / 2 gives 3 + 1 = 4 and 8 / 2 gives 4 + 0 = 4.
        return value / divisor + (value % divisor == 0L ? 0L : 1L);
    }

    /**
     * The largest number of units whose total of {@code amountPerUnit} each still
     * fits in a {@code long}: {@code Long.MAX_VALUE / amountPerUnit}, with
     * {@code amountPerUnit} taken as at least 1.
     */
    public static long roundUnits(long amountPerUnit) {
        // For example, 1000 per unit gives 9223372036854775 units. Zero or negative values are
        // treated as 1, which gives Long.MAX_VALUE.
        return Long.MAX_VALUE / Math.max(1L, amountPerUnit);
    }

    /**
     * High-word overflow check: true when {@code a * b} is exactly representable
     * in signed {@code long} (the 128-bit product's high word is the sign
     * extension of its low bits).
     */
    private static boolean noOverflow(long a, long b, long product) {
        // product >> 63 is 0 or -1. For example, 2^32 * 2^32 has a low word of 0 and a high word
        // of 1, so 1 != 0 reports overflow.
        return Math.multiplyHigh(a, b) == (product >> 63);
    }
}

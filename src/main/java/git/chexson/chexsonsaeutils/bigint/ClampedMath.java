package git.chexson.chexsonsaeutils.bigint;

/**
 * Long arithmetic that clamps at the ends of the long range instead of wrapping.
 */
public final class ClampedMath {
    private ClampedMath() {
    }

    /** The sum, held at Long.MAX_VALUE or Long.MIN_VALUE when it would overflow. */
    public static long addUp(long left, long right) {
        long sum = left + right;
        // Overflow happened when both operands share a sign the sum does not have.
        if (((left ^ sum) & (right ^ sum)) < 0L) {
            return left < 0L ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
        return sum;
    }
}

package git.chexson.chexsonsaeutils.crafting.recursive;

import git.chexson.chexsonsaeutils.bigint.WideMath;

/** Scale of total over divisor, applied with ceiling rounding. */
public record RingScale(long total, long divisor) {
    public static RingScale of(final long total, final long divisor) {
        return new RingScale(total, divisor);
    }

    /**
     * Rounds up, e.g. amount 3 with total 5 over divisor 2 gives 8, not 7.
     */
    public long ceilScaled(final long amount) {
        return WideMath.ceilMulDiv(amount, total, divisor);
    }
}

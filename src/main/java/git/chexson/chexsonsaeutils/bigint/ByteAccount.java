/*
 * Tracks stored bytes in two forms. One is a double total accumulated the way AE2 computes it. The
 * other is an exact account made of per-amount-per-byte buckets plus a BigDecimal of plain bytes.
 * Each bucket holds the sum of amount times multiplier as a long, moves to a BigInteger only while
 * that sum does not fit, and moves back once it fits again. value() uses the double below 2^53 and
 * otherwise computes the exact total over a common denominator. copy and restore snapshot and roll
 * back all of this state.
 */
package git.chexson.chexsonsaeutils.bigint;

import appeng.api.stacks.AEKey;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/** AE2 byte ledger: a double estimate in AE2's form plus an exact per-bucket account. */
public final class ByteAccount {
    /**
     * Above 2^53 a double can no longer represent every integer, so value() stops relying on the
     * estimate at this point.
     */
    private static final double EXACT_DOUBLE_LIMIT = 9_007_199_254_740_992D; // 2^53

    /** Running double byte estimate, computed the way AE2 computes it. */
    private double ae2Bytes;

    /**
     * Bytes added directly rather than through keys; exactValue adds them to the bucket total
     * before rounding up.
     */
    private BigDecimal plainBytes = BigDecimal.ZERO;

    /**
     * The buckets are parallel arrays indexed by slot, and only the first bucketCount slots are
     * live.
     */
    private int bucketCount;
    private long[] bucketApb = new long[4];
    private long[] bucketFast = new long[4];
    /**
     * Allocated on the first overflow; a null entry means that slot's value lives in bucketFast.
     */
    @Nullable
    private BigInteger[] bucketWide;

    public void add(AEKey key, long amount, long multiplier) {
        // The estimate is amount times multiplier, divided by amount per byte, times 8; for
        // example, amount 1000, multiplier 2 and 8 per byte add 2000.
        ae2Bytes += (double) amount * multiplier / key.getType().getAmountPerByte() * 8.0;
        // The exact account keeps amount * multiplier per amount-per-byte bucket.
        addExact(key.getAmountPerByte(), amount, multiplier);
    }

    public void addBytes(double bytes) {
        ae2Bytes += bytes;
        // BigDecimal.valueOf uses the double's shortest decimal form, so adding 0.1 adds exactly
        // 0.1 rather than its binary expansion.
        plainBytes = plainBytes.add(BigDecimal.valueOf(bytes));
    }

    /** Adds an exact byte amount; the double estimate gets its nearest double value. */
    public void addBytes(PlanAmount bytes) {
        ae2Bytes += bytes.exactValue().doubleValue();
        // The exact value goes into plainBytes in full, while the estimate may lose low digits.
        plainBytes = plainBytes.add(new BigDecimal(bytes.exactValue()));
    }

    /** Adds only to the AE2 double estimate; the exact bytes are left unchanged. */
    public void addAe2Bytes(double bytes) {
        ae2Bytes += bytes;
    }

    public BigDecimal plainBytes() {
        return plainBytes;
    }

    public void restorePlainBytes(BigDecimal bytes) {
        // Only the plain byte total is replaced; the buckets and the estimate keep their current
        // values.
        plainBytes = bytes;
    }

    private void addExact(long apb, long amount, long multiplier) {
        long product = amount * multiplier;
        // Detects long overflow by dividing back. Long.MIN_VALUE times -1 is tested separately
        // because it overflows yet still divides back to itself. A zero multiplier skips the test
        // and adds zero.
        if (multiplier != 0L && (product / multiplier != amount || amount == Long.MIN_VALUE && multiplier == -1L)) {
            addWide(apb, BigInteger.valueOf(amount).multiply(BigInteger.valueOf(multiplier)));
            return;
        }
        addBucket(apb, product);
    }

    private int slotOf(long apb) {
        // Linear search; there is one slot per distinct amount-per-byte value seen so far.
        for (int i = 0; i < bucketCount; i++) if (bucketApb[i] == apb) return i;
        // Arrays double together so slots stay aligned; bucketWide is grown only if it already
        // exists.
        if (bucketCount == bucketApb.length) {
            bucketApb = Arrays.copyOf(bucketApb, bucketCount << 1);
            bucketFast = Arrays.copyOf(bucketFast, bucketCount << 1);
            if (bucketWide != null) bucketWide = Arrays.copyOf(bucketWide, bucketCount << 1);
        }
        int slot = bucketCount++;
        bucketApb[slot] = apb;
        bucketFast[slot] = 0L;
        if (bucketWide != null) bucketWide[slot] = null;
        return slot;
    }

    public void addBucket(long apb, long delta) {
        int slot = slotOf(apb);
        var wide = bucketWide == null ? null : bucketWide[slot];
        if (wide != null) { storeWide(slot, wide.add(BigInteger.valueOf(delta))); return; }
        long current = bucketFast[slot];
        long sum = current + delta;
        // The sum overflowed only if its sign differs from both operands; for example, MAX_VALUE
        // plus 1 wraps negative, and the slot moves to BigInteger.
        if (((current ^ sum) & (delta ^ sum)) < 0L)
            storeWide(slot, BigInteger.valueOf(current).add(BigInteger.valueOf(delta)));
        else bucketFast[slot] = sum;
    }

    public void addBucketWide(long apb, BigInteger delta) {
        addWide(apb, delta);
    }

    private void addWide(long apb, BigInteger delta) {
        int slot = slotOf(apb);
        var wide = bucketWide == null ? null : bucketWide[slot];
        // Starts from whichever form currently holds the slot, so the two forms never both carry a
        // value.
        var base = wide != null ? wide : BigInteger.valueOf(bucketFast[slot]);
        storeWide(slot, base.add(delta));
    }

    private void storeWide(int slot, BigInteger value) {
        // A bitLength below 64 means the value fits a long; Long.MIN_VALUE has bitLength 63, so it
        // returns to the fast form.
        if (value.bitLength() < Long.SIZE) {
            if (bucketWide != null) bucketWide[slot] = null;
            bucketFast[slot] = value.longValueExact();
        } else {
            // Created with the current capacity; from then on slotOf grows it in step with the
            // other arrays.
            if (bucketWide == null) bucketWide = new BigInteger[bucketApb.length];
            bucketFast[slot] = 0L;
            bucketWide[slot] = value;
        }
    }

    public void setAe2Bytes(double value) {
        ae2Bytes = value;
    }

    public double ae2Bytes() {
        return ae2Bytes;
    }

    public PlanAmount value() {
        // Below 2^53 the double estimate is used; otherwise the exact account is used.
        double bytes = ae2Bytes;
        // For example, an estimate of 1000.25 yields 1001. NaN, infinities and magnitudes of 2^53
        // or more fall through to the exact account.
        if (Double.isFinite(bytes) && Math.abs(bytes) < EXACT_DOUBLE_LIMIT)
            return PlanAmount.of((long) Math.ceil(bytes));
        return exactValue();
    }

    public PlanAmount exactValue() {
        long lcm = 1L;
        // Least common multiple of all amount-per-byte values; for example, buckets of 8 and 12
        // give 24.
        for (int i = 0; i < bucketCount; i++) lcm = lcm / gcd(lcm, bucketApb[i]) * bucketApb[i];
        PlanAmount numerator = PlanAmount.ZERO;
        for (int i = 0; i < bucketCount; i++) {
            var wide = bucketWide == null ? null : bucketWide[i];
            PlanAmount bucket = wide != null ? PlanAmount.of(wide) : PlanAmount.of(bucketFast[i]);
            // Scales each bucket to the common denominator; with lcm 24, a bucket of apb 8 holding
            // 16 contributes 48.
            numerator = numerator.add(bucket.multiply(PlanAmount.of(lcm / bucketApb[i])));
        }
        // The result is ceil((8 × numerator + plainBytes × lcm) / lcm); for example, numerator 48,
        // lcm 24 and plainBytes 0.5 give (384 + 12) / 24 = 16.5, which rounds up to 17.
        return PlanAmount.of(new BigDecimal(numerator.multiply(PlanAmount.of(8L)).exactValue())
                .add(plainBytes.multiply(BigDecimal.valueOf(lcm)))
                .divide(BigDecimal.valueOf(lcm), 0, RoundingMode.CEILING)
                .toBigIntegerExact());
    }

    private static long gcd(long a, long b) {
        // Euclid's algorithm; gcd(1, x) is 1, so the first lcm step simply yields x.
        while (b != 0) { long t = a % b; a = b; b = t; }
        return a;
    }

    /**
     * The arrays are cloned so the copy and the original change independently. The BigInteger and
     * BigDecimal values are immutable, so sharing them does not tie the two together.
     */
    public ByteAccount copy() {
        ByteAccount copy = new ByteAccount();
        copy.ae2Bytes = ae2Bytes;
        copy.plainBytes = plainBytes;
        copy.bucketCount = bucketCount;
        copy.bucketApb = bucketApb.clone();
        copy.bucketFast = bucketFast.clone();
        copy.bucketWide = bucketWide == null ? null : bucketWide.clone();
        return copy;
    }

    /**
     * Clones the snapshot's arrays, so later changes here leave the snapshot intact and it can be
     * restored again.
     */
    public void restore(ByteAccount snapshot) {
        ae2Bytes = snapshot.ae2Bytes;
        plainBytes = snapshot.plainBytes;
        bucketCount = snapshot.bucketCount;
        bucketApb = snapshot.bucketApb.clone();
        bucketFast = snapshot.bucketFast.clone();
        bucketWide = snapshot.bucketWide == null ? null : snapshot.bucketWide.clone();
    }

    /**
     * Exact total minus the rounded-up estimate, floored at zero. Below 2^53, value() already
     * returns the rounded estimate, so the result is nonzero only for larger estimates; for
     * example, an estimate of 2^53 against an exact total of 2^53 + 5 gives 5.
     */
    public long exactMinusAe2Rounded() {
        BigInteger exact = value().exactValue();
        long ae2Rounded = (long) Math.ceil(ae2Bytes);
        return exact.subtract(BigInteger.valueOf(ae2Rounded)).signum() >= 0
                ? exact.subtract(BigInteger.valueOf(ae2Rounded)).longValueExact()
                : 0L;
    }
}

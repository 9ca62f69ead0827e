package git.chexson.chexsonsaeutils.bigint;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphDiagnostics;

import java.math.BigInteger;

/** Narrows plan amounts to AE2's long-based storage ledger. */
public final class Ae2Amounts {
    private Ae2Amounts() {}

    /** Clamps wide values to the long range; the plan keeps the exact value. */
    public static long toLong(PlanAmount amount) {
        // Values that fit a long pass through unchanged.
        if (amount.isFast()) return amount.fastValue();
        if (GraphDiagnostics.traceActive()) GraphDiagnostics.trace("numeric.wide clamp value=%s", amount);
        // Saturates by sign: -2^70 becomes Long.MIN_VALUE, 2^70 becomes Long.MAX_VALUE.
        return amount.signum() < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
    }

    /**
     * Copies the non-negative amounts of a wide key counter into AE2's ledger, saturating values above
     * {@code Long.MAX_VALUE}. Negative amounts are skipped; returns whether any was found.
     */
    public static boolean toKeyCounter(WideKeyCounter source, KeyCounter target) {
        if (!source.hasOverflow()) {
            // Fast path: no key exceeds the long range.
            source.forEachPresent((key, narrowed) -> {
                // Negative amounts are never added to the AE2 ledger.
                if (narrowed >= 0L) target.add(key, narrowed);
                else if (GraphDiagnostics.active())
                    GraphDiagnostics.log("numeric.negative key=%s value=%d", key, narrowed);
            });
            // On the fast path the negative flag comes from the counter, not from this loop.
            return source.hasAnyNegativeFast();
        }

        boolean negativeFound = false;
        for (AEKey key : source.keys()) {
            PlanAmount amount = source.getAmount(key);
            // A wide negative clamps to Long.MIN_VALUE, so it is still caught as negative below.
            long narrowed = toLong(amount);
            if (narrowed < 0L) {
                negativeFound = true;
                if (GraphDiagnostics.active()) GraphDiagnostics.log("numeric.negative key=%s value=%s", key, amount);
            } else {
                target.add(key, narrowed);
            }
        }
        return negativeFound;
    }

    public static boolean fitsLong(PlanAmount amount) {
        if (amount.isFast()) return true;
        BigInteger exact = amount.exactValue();
        return exact.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0
                && exact.compareTo(WideCeilings.LONG_ACCOUNT) <= 0;
    }

    public static void logWideSummary() {
        GraphDiagnostics.log("numeric.wide promotions=%d keys=%d maxBits=%d",
                PlanAmount.promotions(), WideKeyCounter.overflowKeys(), PlanAmount.maxBits());
    }
}

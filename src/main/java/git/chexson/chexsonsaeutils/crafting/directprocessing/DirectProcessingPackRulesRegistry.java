package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.Objects;

/**
 * Holds process-wide server rules and a separate client copy. Readers use volatile fields without
 * locking, while writers synchronize so that the epoch increment is not lost.
 */
public final class DirectProcessingPackRulesRegistry {
    private static volatile DirectProcessingPackRules rules =
        new DirectProcessingPackRulesBuilder().build();
    private static volatile DirectProcessingPackRules clientRules =
        new DirectProcessingPackRulesBuilder().build();
    /**
     * Goes up by one on every server-side replace, so a caller can detect a rules change by
     * comparing a stored value. Client snapshots do not change it.
     */
    private static volatile long epoch;

    private DirectProcessingPackRulesRegistry() {}

    public static long epoch() {
        return epoch;
    }

    public static DirectProcessingPackRules current() {
        return rules;
    }

    public static DirectProcessingPackRules clientCurrent() {
        return clientRules;
    }

    public static synchronized void replace(DirectProcessingPackRules replacement) {
        rules = Objects.requireNonNull(replacement, "replacement");
        epoch += 1;
        // Called after the new rules and epoch are in place, so the reload tracker is only told
        // about a change once the new rules can be read.
        MachineRecipeReloadTracker.markRecipeReloaded();
    }

    /**
     * Parses a JSON snapshot in the toJson format. It throws on malformed input, and in that case
     * the previous client rules stay in place.
     */
    public static synchronized void applyClientSnapshot(String json) {
        clientRules = DirectProcessingPackRulesBuilder.fromJson(json).build();
    }

    /**
     * Goes through replace, so resetting to defaults also bumps the epoch and marks a reload. The
     * client rules are left unchanged.
     */
    public static void reset() {
        replace(new DirectProcessingPackRulesBuilder().build());
    }
}

package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts recipe reloads and pack rule replacements, so that machines rebuild their recipe index when either
 * changed since they last built it.
 */
public final class MachineRecipeReloadTracker {
    private static final AtomicLong VERSION = new AtomicLong();

    private MachineRecipeReloadTracker() {
    }

    public static void markRecipeReloaded() {
        VERSION.incrementAndGet();
    }

    public static long version() {
        return VERSION.get();
    }
}

/*
 * Holds the single compatibility layer for request code, set by bind and read by get across
 * threads through a volatile field.
 */
package git.chexson.chexsonsaeutils.crafting.request;

import java.util.Objects;

/** The compatibility layer the terminal registration binds at setup. */
public final class CraftingRequestCompatibilityAccess {
    private static volatile CraftingRequestCompatibility instance;

    private CraftingRequestCompatibilityAccess() {
    }

    public static void bind(CraftingRequestCompatibility compatibility) {
        instance = Objects.requireNonNull(compatibility);
    }

    public static CraftingRequestCompatibility get() {
        CraftingRequestCompatibility current = instance;
        // Calling get before bind fails fast instead of returning null.
        if (current == null) {
            throw new IllegalStateException("Crafting request compatibility is not bound yet");
        }
        return current;
    }
}

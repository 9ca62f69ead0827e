// Stand-in for AE2's appeng.client.gui.me.common.PinnedKeys: the keys pinned to the first row of the terminals.
package appeng.client.gui.me.common;

import appeng.api.stacks.AEKey;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PinnedKeys {
    private static final Set<AEKey> PINNED = new LinkedHashSet<>();

    private PinnedKeys() {}

    public static void pinKey(AEKey key) {
        PINNED.add(key);
    }

    public static boolean isPinned(AEKey key) {
        return PINNED.contains(key);
    }

    public static Set<AEKey> getPinnedKeys() {
        return Set.copyOf(PINNED);
    }
}

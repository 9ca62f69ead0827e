// Stand-in for AE2's appeng.client.gui.me.common.PinnedKeys: the keys a player pinned to the first row of the
// terminals; the stand-in terminal screens offer no pinning, so no key is pinned.
package appeng.client.gui.me.common;

import appeng.api.stacks.AEKey;

import java.util.Set;

public final class PinnedKeys {
    private PinnedKeys() {}

    public static boolean isPinned(AEKey key) {
        return false;
    }

    public static Set<AEKey> getPinnedKeys() {
        return Set.of();
    }
}

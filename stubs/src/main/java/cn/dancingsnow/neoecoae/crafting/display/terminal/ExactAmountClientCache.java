// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountClientCache: the exact amounts
// NeoECOAE's terminals show, per open menu, and a revision that counts their changes.
package cn.dancingsnow.neoecoae.crafting.display.terminal;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.network.MapDelta;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public final class ExactAmountClientCache {
    private static final Map<Integer, Map<AEKey, ExactAmount>> AMOUNTS = new ConcurrentHashMap<>();
    private static volatile long revision;

    private ExactAmountClientCache() {}

    public static long revision() {
        return revision;
    }

    public static @Nullable ExactAmount get(int containerId, AEKey key) {
        return AMOUNTS.getOrDefault(containerId, Map.of()).get(key);
    }

    /** A full update replaces what the menu had, a partial one changes it. */
    public static synchronized void apply(AbstractContainerMenu menu, boolean full, MapDelta<AEKey, ExactAmount> delta) {
        AMOUNTS.put(menu.containerId, delta.apply(full ? Map.of() : AMOUNTS.getOrDefault(menu.containerId, Map.of())));
        revision++;
    }
}

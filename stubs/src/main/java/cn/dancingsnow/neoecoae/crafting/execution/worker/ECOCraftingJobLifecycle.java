// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.execution.worker.ECOCraftingJobLifecycle: which jobs of a
// level have ended (finished or cancelled).
package cn.dancingsnow.neoecoae.crafting.execution.worker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;

public final class ECOCraftingJobLifecycle {
    private static final Map<Level, Set<UUID>> TERMINATED = Collections.synchronizedMap(new WeakHashMap<>());

    private ECOCraftingJobLifecycle() {}

    public static void markTerminated(Level level, UUID craftingId) {
        TERMINATED.computeIfAbsent(level, ignored -> new HashSet<>()).add(craftingId);
    }

    public static boolean isTerminated(Level level, UUID craftingId) {
        return TERMINATED.getOrDefault(level, Set.of()).contains(craftingId);
    }
}

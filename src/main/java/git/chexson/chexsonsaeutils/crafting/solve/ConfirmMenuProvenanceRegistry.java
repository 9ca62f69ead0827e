package git.chexson.chexsonsaeutils.crafting.solve;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the menu each player currently has open so planning provenance can be published
 * to it by player id. Menus are held weakly so a closed menu can be collected.
 */
public final class ConfirmMenuProvenanceRegistry {

    /**
     * Weak values keep a closed menu from being held alive by this map.
     */
    private static final Map<UUID, WeakReference<MenuProvenanceHost>> ACTIVE =
        new ConcurrentHashMap<>();

    private ConfirmMenuProvenanceRegistry() {
    }

    public static void register(@Nullable Player player, MenuProvenanceHost menu) {
        if (player == null) {
            return;
        }
        // Registering again for the same player replaces the earlier menu.
        ACTIVE.put(player.getUUID(), new WeakReference<>(menu));
        // Cheap eviction sweep: at most one entry per player, and entries whose menu
        // has been collected are dropped here.
        ACTIVE.entrySet().removeIf(entry -> entry.getValue().get() == null);
    }

    public static void publish(@Nullable UUID playerId, long millis, String solver) {
        if (playerId == null) {
            return;
        }
        // An unknown player and a collected menu both end in a silent no-op.
        WeakReference<MenuProvenanceHost> ref = ACTIVE.get(playerId);
        MenuProvenanceHost menu = ref == null ? null : ref.get();
        if (menu != null) {
            menu.chexsonsaeutils$setMenuProvenance(millis, solver);
        }
    }
}

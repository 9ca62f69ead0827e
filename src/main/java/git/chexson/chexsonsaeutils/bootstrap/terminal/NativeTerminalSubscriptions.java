/*
 * Keeps one sync subscription per player for AE2 storage terminal menus and streams inventory
 * chunks to them. The router calls request on the server side with a session nonce. Each server
 * tick then advances every live session, sends its chunks as payloads tagged with the menu's
 * container id, and drops subscriptions whose player left or changed menus. Server stop closes all
 * sessions and clears the snapshot cache. register must run to bind the router and add both
 * listeners.
 */
package git.chexson.chexsonsaeutils.bootstrap.terminal;

import appeng.menu.me.common.MEStorageMenu;

import git.chexson.chexsonsaeutils.network.terminal.NativeTerminalRouter;
import git.chexson.chexsonsaeutils.network.terminal.TerminalChunkPayload;
import git.chexson.chexsonsaeutils.network.terminal.TerminalServerTarget;
import git.chexson.chexsonsaeutils.terminal.runtime.TerminalSnapshotCache;
import git.chexson.chexsonsaeutils.terminal.runtime.TerminalSyncSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class NativeTerminalSubscriptions {
    /**
     * Keyed by player, so a player holds at most one subscription at a time.
     */
    private static final Map<ServerPlayer, Subscription> SUBSCRIPTIONS = new HashMap<>();

    private NativeTerminalSubscriptions() {}

    public static void register() {
        NativeTerminalRouter.bindServer(NativeTerminalSubscriptions::request);
        NeoForge.EVENT_BUS.addListener(NativeTerminalSubscriptions::tick);
        NeoForge.EVENT_BUS.addListener(NativeTerminalSubscriptions::stopped);
    }

    private static void request(ServerPlayer player, UUID session) {
        // Non-storage menus and menus that are themselves TerminalServerTarget are ignored without
        // any reply.
        if (!(player.containerMenu instanceof MEStorageMenu menu) || menu instanceof TerminalServerTarget) {
            return;
        }
        // Same menu and session only asks for a full resend; anything else replaces the subscription.
        Subscription previous = SUBSCRIPTIONS.get(player);
        if (previous == null || previous.menu != menu || !previous.session.nonce().equals(session)) {
            if (previous != null) {
                // The old session is closed before it is replaced, so it is not left open once the
                // map no longer refers to it.
                previous.session.close();
            }
            SUBSCRIPTIONS.put(player, new Subscription(menu, new TerminalSyncSession(session, false)));
            return;
        }
        previous.session.requestFull();
    }

    private static void tick(ServerTickEvent.Post event) {
        Iterator<Map.Entry<ServerPlayer, Subscription>> iterator = SUBSCRIPTIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ServerPlayer, Subscription> entry = iterator.next();
            ServerPlayer player = entry.getKey();
            Subscription subscription = entry.getValue();
            // A subscription lives only while the player is connected and still has the exact menu
            // object it subscribed with. Closing or switching menus ends it on the next tick.
            if (player.hasDisconnected() || player.containerMenu != subscription.menu) {
                subscription.session.close();
                iterator.remove();
                continue;
            }
            // The session decides what to emit. Each chunk it yields is sent to this player with
            // its nonce, revision, index, count and data, plus the subscribed menu's container id.
            subscription.session.tick(subscription.menu, TerminalStorageAssembly.reader(), chunk ->
                    PacketDistributor.sendToPlayer(player, new TerminalChunkPayload(subscription.menu.containerId,
                            chunk.nonce(), chunk.revision(), chunk.index(), chunk.count(), chunk.data())));
        }
    }

    private static void stopped(ServerStoppedEvent event) {
        // Sessions are closed before the map is cleared, so none survive into a later server
        // start. The reader cached in TerminalStorageAssembly is kept.
        SUBSCRIPTIONS.values().forEach(subscription -> subscription.session.close());
        SUBSCRIPTIONS.clear();
        TerminalSnapshotCache.clear();
    }

    /**
     * Pairs the menu captured at subscribe time with the session that feeds it.
     */
    private record Subscription(MEStorageMenu menu, TerminalSyncSession session) {}
}

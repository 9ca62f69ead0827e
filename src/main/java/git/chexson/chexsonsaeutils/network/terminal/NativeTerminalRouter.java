/*
 * Holds one server callback and one client callback in static fields, which the terminal payload
 * handlers call when the open menu is not a terminal target. Both start null, and calls made
 * before binding are dropped; binding again replaces the earlier callback.
 */
package git.chexson.chexsonsaeutils.network.terminal;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Routes terminal packets for menus that implement no terminal target interface to bound callbacks. */
public final class NativeTerminalRouter {
    private static BiConsumer<ServerPlayer, UUID> server;
    private static BiConsumer<Player, TerminalChunkPayload> client;

    private NativeTerminalRouter() {}

    public static void bindServer(BiConsumer<ServerPlayer, UUID> callback) {
        server = callback;
    }

    public static void bindClient(BiConsumer<Player, TerminalChunkPayload> callback) {
        client = callback;
    }

    public static void request(ServerPlayer player, UUID session) {
        if (server != null) {
            server.accept(player, session);
        }
    }

    public static void receive(Player player, TerminalChunkPayload chunk) {
        if (client != null) {
            client.accept(player, chunk);
        }
    }
}

// Stand-in for AE2's appeng.core.network.ServerboundPacket: a client-to-server payload handled on the server's thread
// for the player who sent it.
package appeng.core.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public interface ServerboundPacket extends CustomAppEngPayload {
    void handleOnServer(ServerPlayer player);

    default void handleOnServer(IPayloadContext context) {
        context.enqueueWork(() -> handleOnServer((ServerPlayer) context.player()));
    }
}

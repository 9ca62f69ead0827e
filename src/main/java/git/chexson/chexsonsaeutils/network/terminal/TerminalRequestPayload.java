/*
 * Asks the server for a terminal snapshot for a session in the menu the client has open. The
 * handler runs on the game thread and ignores senders that are not server players or whose open
 * menu has a different container id. It then calls requestTerminalSnapshot on a
 * TerminalServerTarget menu, or falls back to NativeTerminalRouter's server callback.
 */
package git.chexson.chexsonsaeutils.network.terminal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TerminalRequestPayload(int containerId, UUID session) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TerminalRequestPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("chexsonsaeutils:terminal_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalRequestPayload> STREAM_CODEC =
            StreamCodec.of(TerminalRequestPayload::encode, TerminalRequestPayload::decode);

    private static TerminalRequestPayload decode(RegistryFriendlyByteBuf buf) {
        return new TerminalRequestPayload(buf.readVarInt(), buf.readUUID());
    }

    private static void encode(RegistryFriendlyByteBuf buf, TerminalRequestPayload value) {
        buf.writeVarInt(value.containerId);
        buf.writeUUID(value.session);
    }

    public static void handle(TerminalRequestPayload value, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != value.containerId) {
                return;
            }
            // The router gets only the player and the session; the container id is not passed on
            // because it has already been matched.
            if (player.containerMenu instanceof TerminalServerTarget target) {
                target.requestTerminalSnapshot(value.session);
                return;
            }
            // If no server callback is bound, the request is silently dropped.
            NativeTerminalRouter.request(player, value.session);
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries one chunk of a terminal snapshot from server to client, tagged with the menu's container
 * id, the session, a revision, and its index and count. The codec writes varints, the UUID, a
 * varlong and the byte array in that order, and decode reads them back the same way. On receipt,
 * the chunk is dropped if a different menu is open. Otherwise it goes to a TerminalClientTarget
 * menu, or to NativeTerminalRouter's client callback.
 */
package git.chexson.chexsonsaeutils.network.terminal;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TerminalChunkPayload(int containerId, UUID session, long revision, int index, int count, byte[] data)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TerminalChunkPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("chexsonsaeutils:terminal_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalChunkPayload> STREAM_CODEC =
            StreamCodec.of(TerminalChunkPayload::encode, TerminalChunkPayload::decode);

    private static TerminalChunkPayload decode(RegistryFriendlyByteBuf buf) {
        return new TerminalChunkPayload(
                buf.readVarInt(),
                buf.readUUID(),
                buf.readVarLong(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readByteArray(24576));
    }

    private static void encode(RegistryFriendlyByteBuf buf, TerminalChunkPayload v) {
        buf.writeVarInt(v.containerId);
        buf.writeUUID(v.session);
        buf.writeVarLong(v.revision);
        buf.writeVarInt(v.index);
        buf.writeVarInt(v.count);
        buf.writeByteArray(v.data);
    }

    public static void handle(TerminalChunkPayload value, IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = context.player();
            // A different id means the menu this chunk was meant for is no longer the open one, so
            // the chunk is ignored.
            if (player.containerMenu.containerId != value.containerId) {
                return;
            }
            if (player.containerMenu instanceof TerminalClientTarget target) {
                // Index, count and revision are passed on unchanged; putting the chunks back
                // together is left to the target.
                target.receiveTerminalChunk(value.session, value.revision, value.index, value.count, value.data);
                return;
            }
            NativeTerminalRouter.receive(player, value);
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

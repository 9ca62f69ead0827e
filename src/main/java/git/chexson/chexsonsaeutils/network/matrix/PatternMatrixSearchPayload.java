/*
 * Sends a matrix search query tagged with a container id. On the server, the handler forwards the
 * query to the player's open menu only when that menu implements PatternMatrixServerTarget and has
 * the same container id. Query length is held to MAX_QUERY_LENGTH at three points: of() truncates,
 * writeToNetwork refuses to encode a longer query, and readFromNetwork rejects a longer decoded
 * one. The record constructor does not check the length, so instances built through of() are the
 * ones that always encode.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternMatrixSearchPayload(int containerId, String query) implements CustomPacketPayload {
    public static final Type<PatternMatrixSearchPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "pattern_matrix_search"));
    /**
     * Measured with String.length(), so the limit counts Java chars, not encoded UTF-8 bytes.
     */
    public static final int MAX_QUERY_LENGTH = 128;
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixSearchPayload> STREAM_CODEC =
        StreamCodec.ofMember(PatternMatrixSearchPayload::writeToNetwork, PatternMatrixSearchPayload::readFromNetwork);

    private void writeToNetwork(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.containerId);
        // The container id is written before this check, so a too-long query built without of()
        // throws EncoderException here.
        if (this.query.length() > MAX_QUERY_LENGTH) {
            throw new EncoderException("query exceeds wire bound " + MAX_QUERY_LENGTH + ": " + this.query.length());
        }
        ByteBufCodecs.STRING_UTF8.encode(buffer, this.query);
    }

    private static PatternMatrixSearchPayload readFromNetwork(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        String query = ByteBufCodecs.STRING_UTF8.decode(buffer);
        // The decoder checks again because the sender's own truncation cannot be relied on. A
        // longer query fails decoding and never reaches the menu.
        if (query.length() > MAX_QUERY_LENGTH) {
            throw new DecoderException("query exceeds wire bound " + MAX_QUERY_LENGTH + ": " + query.length());
        }
        return new PatternMatrixSearchPayload(containerId, query);
    }

    public static PatternMatrixSearchPayload of(int containerId, String rawQuery) {
        // Null becomes the empty string. A 200-char query is cut to its first 128 chars and is not
        // rejected.
        String query = rawQuery == null ? "" : rawQuery;
        if (query.length() > MAX_QUERY_LENGTH) {
            query = query.substring(0, MAX_QUERY_LENGTH);
        }
        return new PatternMatrixSearchPayload(containerId, query);
    }

    public static void handle(PatternMatrixSearchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The handler acts only for a ServerPlayer. It compares the menu's containerId field
            // directly, so a stale query for a closed menu is ignored.
            if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof PatternMatrixServerTarget target
                && player.containerMenu.containerId == payload.containerId()) {
                target.handleMatrixSearch(payload.query(), player);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Splits an encoded plan string into chunks of at most 16,384 characters and sends each one with
 * its container id, revision, index and total count. The constructor and the frame assembler share
 * validate, so every chunk that is built, decoded or accepted obeys the same bounds. split builds
 * the list of chunks. handle delivers each received chunk on the main thread to the player's
 * current menu, but only if the menu id matches and the menu implements WidePlanChunkTarget.
 */
package git.chexson.chexsonsaeutils.network.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 合并计划按固定长度分片传输。 */
public record WidePlanChunkPayload(int containerId, long revision, int index, int count, String data)
        implements CustomPacketPayload {

    /**
     * This is also the writeUtf and readUtf limit for data, so each chunk's text fits in one codec
     * string.
     */
    public static final int CHUNK_LENGTH = 16_384;
    public static final Type<WidePlanChunkPayload> TYPE = new Type<>(ResourceLocation.parse("chexsonsaeutils:wide_plan_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WidePlanChunkPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.containerId);
        buf.writeVarLong(p.revision);
        buf.writeVarInt(p.index);
        buf.writeVarInt(p.count);
        buf.writeUtf(p.data, CHUNK_LENGTH);
    }, buf -> new WidePlanChunkPayload(buf.readVarInt(), buf.readVarLong(), buf.readVarInt(), buf.readVarInt(),
            buf.readUtf(CHUNK_LENGTH)));

    public WidePlanChunkPayload {
        validate(revision, index, count, data);
    }

    static void validate(long revision, int index, int count, String data) {
        // Count is capped at 131072, so one revision can carry at most 131072 times 16384
        // characters, and index must lie in the range from 0 to count minus 1.
        if (revision < 0 || count < 1 || count > 131072 || index < 0 || index >= count
                || data == null || data.length() > CHUNK_LENGTH) {
            throw new IllegalArgumentException("精确确认账本分片非法");
        }
    }

    public static List<WidePlanChunkPayload> split(int containerId, long revision, String encoded) {
        // This is ceiling division, and an empty string still yields one empty chunk: 16384
        // characters give 16383/16384+1 = 1 chunk, and 16385 characters give 2.
        int count = encoded.isEmpty() ? 1 : (encoded.length() - 1) / CHUNK_LENGTH + 1;
        List<WidePlanChunkPayload> result = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int start = index * CHUNK_LENGTH;
            // The sum is widened to long so that start plus CHUNK_LENGTH cannot overflow before it
            // is clamped; for example, 20000 characters give the ranges 0 to 16384 and 16384 to
            // 20000.
            int end = (int) Math.min((long) start + CHUNK_LENGTH, encoded.length());
            result.add(new WidePlanChunkPayload(containerId, revision, index, count, encoded.substring(start, end)));
        }
        return result;
    }

    public static void handle(WidePlanChunkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu menu = context.player().containerMenu;
            // Chunks addressed to another menu, or to a menu that cannot receive them, are
            // ignored.
            if (menu.containerId == payload.containerId && menu instanceof WidePlanChunkTarget target) {
                target.receiveWidePlanChunk(payload.revision, payload.index, payload.count, payload.data);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

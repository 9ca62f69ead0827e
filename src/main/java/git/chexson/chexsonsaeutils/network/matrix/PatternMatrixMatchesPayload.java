/*
 * Packet carrying a container id, a match count and the match bitset as a list of 64-bit words,
 * converting between long[] and List<Long> at each end. When handled it gives the unboxed array
 * and the count to the player's open menu if that menu implements PatternMatrixTarget and accepts
 * the container id.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries the search match bitset and match count of an open pattern matrix.
 */
public record PatternMatrixMatchesPayload(
        int containerId,
        int matchCount,
        List<Long> matchBits
) implements CustomPacketPayload {
    public static final Type<PatternMatrixMatchesPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "pattern_matrix_matches"));

    /**
     * Each word is sent as a VAR_LONG, so small word values take fewer than eight bytes while a
     * word with its top bit set takes more.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixMatchesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternMatrixMatchesPayload::containerId,
            ByteBufCodecs.VAR_INT, PatternMatrixMatchesPayload::matchCount,
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), PatternMatrixMatchesPayload::matchBits,
            PatternMatrixMatchesPayload::new
    );

    /**
     * Boxes each word so the list codec can carry it; List.of makes the result unmodifiable and
     * rejects nulls.
     */
    public static PatternMatrixMatchesPayload of(int containerId, int matchCount, long[] bits) {
        Long[] words = new Long[bits.length];
        for (int index = 0; index < bits.length; index++) {
            words[index] = bits[index];
        }
        return new PatternMatrixMatchesPayload(containerId, matchCount, List.of(words));
    }

    /**
     * Unboxes into a new array on every call.
     */
    public long[] bitsArray() {
        long[] bits = new long[matchBits.size()];
        for (int index = 0; index < bits.length; index++) {
            bits[index] = matchBits.get(index);
        }
        return bits;
    }

    public static void handle(PatternMatrixMatchesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Dropped when there is no player; a mismatched container id is ignored below as well.
            if (player == null) {
                return;
            }
            AbstractContainerMenu menu = player.containerMenu;
            if (menu instanceof PatternMatrixTarget target && target.matchesContainerId(payload.containerId())) {
                target.applyMatrixMatches(payload.bitsArray(), payload.matchCount());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a container id and a list of slot indices. On the server, the handler converts the list
 * to an int array and passes it to the player's open PatternMatrixServerTarget menu when the
 * container ids match. The list codec bounds the count at MAX_SLOTS. toSlotArray bounds it again
 * and drops null or negative indices.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternMatrixVisibleRequestPayload(int containerId, List<Integer> slots)
    implements CustomPacketPayload {
    public static final Type<PatternMatrixVisibleRequestPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "pattern_matrix_visible"));
    public static final int MAX_SLOTS = 256;

    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixVisibleRequestPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternMatrixVisibleRequestPayload::containerId,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_SLOTS)), PatternMatrixVisibleRequestPayload::slots,
            PatternMatrixVisibleRequestPayload::new);

    public static void handle(PatternMatrixVisibleRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof PatternMatrixServerTarget target
                && player.containerMenu.containerId == payload.containerId()) {
                target.handleMatrixVisibleRequest(toSlotArray(payload.slots()), player);
            }
        });
    }

    static int[] toSlotArray(List<Integer> slots) {
        // A null or empty list gives a zero-length array, so the menu always receives a non-null
        // array.
        if (slots == null || slots.isEmpty()) {
            return new int[0];
        }
        // Only the first MAX_SLOTS entries are examined, even for a list that did not come through
        // the codec.
        int[] result = new int[Math.min(slots.size(), MAX_SLOTS)];
        int written = 0;
        for (int i = 0; i < result.length; i++) {
            Integer value = slots.get(i);
            // Kept values keep their order. For [3, -1, null, 7], the array has length 4, written
            // ends at 2, and the result is [3, 7].
            if (value != null && value >= 0) {
                result[written++] = value;
            }
        }
        // When nothing was dropped, the array is returned as is, avoiding a copy.
        return written == result.length ? result : Arrays.copyOf(result, written);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

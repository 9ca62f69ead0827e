/*
 * Delivers a container id and a list of PatternMatrixRealStack values, and on receipt hands the
 * list to the player's open menu. It does so only if that menu is a PatternMatrixTarget that
 * accepts the same container id. The wire form is the id as a VarInt followed by the list.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternMatrixRealStacksPayload(int containerId, List<PatternMatrixRealStack> stacks)
    implements CustomPacketPayload {
    public static final Type<PatternMatrixRealStacksPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "pattern_matrix_real_stacks"));

    /**
     * Field order in composite is the wire order (id, then stacks). The list codec is built with
     * list() and no explicit count bound, unlike the slot list in the visible-request payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixRealStacksPayload> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternMatrixRealStacksPayload::containerId,
            PatternMatrixRealStack.STREAM_CODEC.apply(ByteBufCodecs.list()), PatternMatrixRealStacksPayload::stacks,
            PatternMatrixRealStacksPayload::new);

    public static void handle(PatternMatrixRealStacksPayload payload, IPayloadContext context) {
        // enqueueWork runs the lambda on the main game thread rather than the network thread, so
        // the menu is read and changed there.
        context.enqueueWork(() -> {
            Player player = context.player();
            // If the player closed or switched menus before the payload arrived, either check
            // fails and the stacks are dropped without error.
            if (player != null && player.containerMenu instanceof PatternMatrixTarget target
                && target.matchesContainerId(payload.containerId())) {
                target.applyMatrixRealStacks(payload.stacks());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

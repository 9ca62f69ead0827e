/*
 * Asks the server for the current planning algorithm order, tagged with a request id chosen by the
 * sender. On receipt, the handler snapshots the global order service. It replies to that player
 * with a PlanningOrderStatePayload of result STATE that echoes the request id. The reply is marked
 * editable only when the player has permission level 2. On the wire the payload is just the
 * request id as one long.
 */
package git.chexson.chexsonsaeutils.network.planning;

import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlanningOrderStateRequestPayload(long requestId) implements CustomPacketPayload {
    public static final Type<PlanningOrderStateRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "planning_order_state_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanningOrderStateRequestPayload> STREAM_CODEC =
            StreamCodec.ofMember(PlanningOrderStateRequestPayload::write, PlanningOrderStateRequestPayload::decode);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(requestId);
    }

    private static PlanningOrderStateRequestPayload decode(RegistryFriendlyByteBuf buffer) {
        return new PlanningOrderStateRequestPayload(buffer.readLong());
    }

    public static void handle(PlanningOrderStateRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a ServerPlayer gets a reply. Any other context player gets nothing.
            if (context.player() instanceof ServerPlayer player) {
                // Revision and order in the reply come from this one snapshot call, read on the
                // main thread inside enqueueWork.
                PlanningAlgorithmOrderService.Snapshot snapshot =
                        PlanningAlgorithmOrderService.global().snapshot();
                PacketDistributor.sendToPlayer(player,
                        PlanningOrderStatePayload.state(payload.requestId(), snapshot, player.hasPermissions(2)));
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

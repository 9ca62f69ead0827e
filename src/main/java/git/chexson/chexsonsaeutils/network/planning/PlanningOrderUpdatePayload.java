/*
 * Carries a client's request to reorder the planning algorithm list and applies it on the server.
 * The record holds a request id that is echoed in the reply, the revision the client expects, and
 * the ordered ids, which STREAM_CODEC writes and reads in that order. handle checks the sender's
 * permission, the revision sign and the id list before calling the global order service. Every
 * outcome, rejections included, is answered with a PlanningOrderStatePayload carrying a snapshot
 * of the service's state.
 */
package git.chexson.chexsonsaeutils.network.planning;

import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlanningOrderUpdatePayload(long requestId, long expectedRevision, List<String> ids)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PlanningOrderUpdatePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "planning_order_update"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanningOrderUpdatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PlanningOrderUpdatePayload::write, PlanningOrderUpdatePayload::decode);

    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
     * the payload; it throws on a null list or a null element.
     */
    public PlanningOrderUpdatePayload {
        ids = List.copyOf(ids);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(requestId);
        buffer.writeLong(expectedRevision);
        writeIds(buffer, ids);
    }

    private static PlanningOrderUpdatePayload decode(RegistryFriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first readLong is requestId and the
        // second is expectedRevision, matching write.
        return new PlanningOrderUpdatePayload(buffer.readLong(), buffer.readLong(), readIds(buffer));
    }

    private static void writeIds(RegistryFriendlyByteBuf buffer, List<String> ids) {
        // A list the reader would reject fails here, at send time, instead of on the receiving
        // side.
        if (ids.size() > PlanningOrderProtocol.MAX_PLANNING_ALGORITHM_IDS) {
            throw new IllegalArgumentException("Planning algorithm ID count too large for network: " + ids.size());
        }
        buffer.writeVarInt(ids.size());
        ids.forEach(id -> buffer.writeUtf(id, PlanningOrderProtocol.MAX_PLANNING_ID_LENGTH));
    }

    private static List<String> readIds(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is checked before the list is sized, so a negative or oversized value cannot
        // set the ArrayList capacity or the loop bound.
        if (count < 0 || count > PlanningOrderProtocol.MAX_PLANNING_ALGORITHM_IDS) {
            throw new IllegalArgumentException("Invalid planning algorithm ID count: " + count);
        }
        List<String> ids = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            ids.add(buffer.readUtf(PlanningOrderProtocol.MAX_PLANNING_ID_LENGTH));
        }
        return ids;
    }

    public static void handle(PlanningOrderUpdatePayload payload, IPayloadContext context) {
        // Work is queued onto the game thread, so the service update does not run on the network
        // thread.
        context.enqueueWork(() -> {
            // A sender that is not a server player gets no reply at all.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            var service = PlanningAlgorithmOrderService.global();
            // Permission level 2 is required; an unauthorised sender still gets the current
            // snapshot, tagged NOT_AUTHORIZED.
            if (!player.hasPermissions(2)) {
                reply(
                        player,
                        payload.requestId(),
                        PlanningOrderStatePayload.Result.NOT_AUTHORIZED,
                        service.snapshot());
                return;
            }
            // Negative revisions are rejected before the ids are decoded.
            if (payload.expectedRevision() < 0) {
                reply(
                        player,
                        payload.requestId(),
                        PlanningOrderStatePayload.Result.INVALID_REQUEST,
                        service.snapshot());
                return;
            }

            List<String> order;
            try {
                // An IllegalArgumentException from decoding the ids becomes INVALID_REQUEST, and
                // no update is attempted.
                order = PlanningOrderProtocol.decode(payload.ids());
            } catch (IllegalArgumentException exception) {
                reply(
                        player,
                        payload.requestId(),
                        PlanningOrderStatePayload.Result.INVALID_REQUEST,
                        service.snapshot());
                return;
            }

            var result = service.update(order, payload.expectedRevision());
            // The reply uses the snapshot the update returned, not one read earlier.
            reply(player, payload.requestId(), mapResult(result.status()), result.snapshot());
        });
    }

    static PlanningOrderStatePayload.Result mapResult(PlanningAlgorithmOrderService.UpdateStatus status) {
        // There is no default, so a new UpdateStatus constant stops compilation until it is
        // mapped; INVALID_REVISION is reported the same way as the local checks.
        return switch (status) {
            case UPDATED -> PlanningOrderStatePayload.Result.UPDATED;
            case REVISION_MISMATCH -> PlanningOrderStatePayload.Result.REVISION_MISMATCH;
            case INVALID_REVISION -> PlanningOrderStatePayload.Result.INVALID_REQUEST;
            case PERSISTENCE_FAILED -> PlanningOrderStatePayload.Result.PERSISTENCE_FAILED;
        };
    }

    private static void reply(
            ServerPlayer player,
            long requestId,
            PlanningOrderStatePayload.Result result,
            PlanningAlgorithmOrderService.Snapshot snapshot) {
        PacketDistributor.sendToPlayer(
                player,
                PlanningOrderStatePayload.result(requestId, result, snapshot, player.hasPermissions(2)));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Reports the planning algorithm order to a client. It carries the id of the request it answers, a
 * Result code, the order's revision, whether the player may edit it, and the ordered algorithm
 * ids. state and result build it from a PlanningAlgorithmOrderService.Snapshot, taking revision
 * and order from it. write and decode fix the wire layout: request id as a long, result name,
 * revision as a long, editable flag, then a VarInt count and that many ids. On receipt, handle
 * passes the payload to PlanningOrderClientResponseRouter on the main thread.
 */
package git.chexson.chexsonsaeutils.network.planning;

import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlanningOrderStatePayload(long requestId, Result result, long revision, boolean editable,
                                        List<String> ids) implements CustomPacketPayload {
    public static final Type<PlanningOrderStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "planning_order_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlanningOrderStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(PlanningOrderStatePayload::write, PlanningOrderStatePayload::decode);

    public PlanningOrderStatePayload {
        // Makes ids unmodifiable and throws on a null list or null id, whether the payload is
        // built locally or decoded.
        ids = List.copyOf(ids);
    }

    public static PlanningOrderStatePayload state(long requestId, PlanningAlgorithmOrderService.Snapshot snapshot,
                                                  boolean editable) {
        // Plain state replies always carry STATE. result() lets the caller choose any code, such
        // as REVISION_MISMATCH, while still sending the current snapshot.
        return create(requestId, Result.STATE, snapshot, editable);
    }

    public static PlanningOrderStatePayload result(long requestId, Result result,
                                                   PlanningAlgorithmOrderService.Snapshot snapshot, boolean editable) {
        return create(requestId, result, snapshot, editable);
    }

    private static PlanningOrderStatePayload create(long requestId, Result result,
                                                    PlanningAlgorithmOrderService.Snapshot snapshot,
                                                    boolean editable) {
        return new PlanningOrderStatePayload(requestId, result, snapshot.revision(), editable,
                PlanningOrderProtocol.encode(snapshot));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeLong(requestId);
        // The result is sent by name, capped at the longest Result name, so both sides need the
        // same constants.
        buffer.writeUtf(result.name(), PlanningOrderProtocol.MAX_RESULT_NAME_LENGTH);
        buffer.writeLong(revision);
        buffer.writeBoolean(editable);
        writeIds(buffer, ids);
    }

    private static PlanningOrderStatePayload decode(RegistryFriendlyByteBuf buffer) {
        long requestId = buffer.readLong();
        // valueOf throws IllegalArgumentException for a name that is not a Result constant, which
        // fails decoding.
        Result result = Result.valueOf(buffer.readUtf(PlanningOrderProtocol.MAX_RESULT_NAME_LENGTH));
        long revision = buffer.readLong();
        boolean editable = buffer.readBoolean();
        return new PlanningOrderStatePayload(requestId, result, revision, editable, readIds(buffer));
    }

    private static void writeIds(RegistryFriendlyByteBuf buffer, List<String> ids) {
        // Same bound that readIds enforces. Each id must also fit MAX_PLANNING_ID_LENGTH, or
        // writeUtf fails.
        if (ids.size() > PlanningOrderProtocol.MAX_PLANNING_ALGORITHM_IDS) {
            throw new IllegalArgumentException("Planning algorithm ID count too large for network: " + ids.size());
        }
        buffer.writeVarInt(ids.size());
        ids.forEach(id -> buffer.writeUtf(id, PlanningOrderProtocol.MAX_PLANNING_ID_LENGTH));
    }

    private static List<String> readIds(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // A negative or oversized count is rejected before the list is allocated. If the enum had
        // four constants, a count of 5 would throw here.
        if (count < 0 || count > PlanningOrderProtocol.MAX_PLANNING_ALGORITHM_IDS) {
            throw new IllegalArgumentException("Invalid planning algorithm ID count: " + count);
        }
        List<String> ids = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Ids are only length-checked here. They are not matched against PlanningAlgorithmId.
            ids.add(buffer.readUtf(PlanningOrderProtocol.MAX_PLANNING_ID_LENGTH));
        }
        return ids;
    }

    public static void handle(PlanningOrderStatePayload payload, IPayloadContext context) {
        // enqueueWork moves delivery to the main thread, so the installed receiver runs there.
        context.enqueueWork(() -> PlanningOrderClientResponseRouter.dispatch(payload));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Result {
        STATE,
        UPDATED,
        REVISION_MISMATCH,
        INVALID_REQUEST,
        NOT_AUTHORIZED,
        PERSISTENCE_FAILED
    }
}

/*
 * Client side of the planning order exchange. requestState and save each take a fresh request ID,
 * park the callback under that ID and send a payload to the server. The router installed in the
 * constructor hands each state payload to receive, which removes the matching entry, decodes the
 * algorithm IDs on the client thread and completes the callback with a snapshot. The pending map
 * is touched by both senders and receive, so every access is synchronized on it. Replies whose ID
 * is not pending are dropped.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import git.chexson.chexsonsaeutils.crafting.solve.PlanningAlgorithmId;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderClientResponseRouter;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderProtocol;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderStatePayload;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderStateRequestPayload;
import git.chexson.chexsonsaeutils.network.planning.PlanningOrderUpdatePayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends planning order requests to the server and matches the responses to
 * pending callbacks by request ID.
 */
public final class NetworkPlanningAlgorithmOrderClientBridge implements PlanningAlgorithmOrderClientBridge {
    /**
     * A single shared instance, so the response router is installed once, when the class
     * initializes.
     */
    private static final NetworkPlanningAlgorithmOrderClientBridge INSTANCE =
            new NetworkPlanningAlgorithmOrderClientBridge();

    /**
     * incrementAndGet on a counter starting at 0 makes the first request ID 1.
     */
    private final AtomicLong nextRequestId = new AtomicLong();
    /**
     * Maps request IDs to callbacks awaiting a reply. Only receive removes entries.
     */
    private final Map<Long, PendingRequest> pending = new HashMap<>();

    private NetworkPlanningAlgorithmOrderClientBridge() {
        PlanningOrderClientResponseRouter.install(this::receive);
    }

    public static NetworkPlanningAlgorithmOrderClientBridge instance() {
        return INSTANCE;
    }

    @Override
    public boolean hasActiveConnection() {
        Minecraft minecraft = Minecraft.getInstance();
        // Counts as connected only when both a network connection and a player exist.
        return minecraft.getConnection() != null && minecraft.player != null;
    }

    @Override
    public void requestState(Consumer<RefreshResult> callback) {
        long requestId = nextRequestId.incrementAndGet();
        synchronized (pending) {
            // The callback is stored before the payload is sent, so a fast reply cannot arrive
            // before its entry is in the map.
            pending.put(requestId, new PendingRefresh(callback));
        }
        PacketDistributor.sendToServer(new PlanningOrderStateRequestPayload(requestId), new CustomPacketPayload[0]);
    }

    @Override
    public void save(PlanningAlgorithmOrderSnapshot snapshot, Consumer<SaveResult> callback) {
        long requestId = nextRequestId.incrementAndGet();
        synchronized (pending) {
            pending.put(requestId, new PendingSave(callback));
        }
        // Sends the revision the edit was based on, together with the algorithm IDs in order. The
        // reply's result field then tells the PendingSave whether the update was applied.
        PacketDistributor.sendToServer(new PlanningOrderUpdatePayload(
                requestId,
                snapshot.revision(),
                snapshot.order().stream().map(PlanningAlgorithm::id).toList()), new CustomPacketPayload[0]);
    }

    private void receive(PlanningOrderStatePayload payload) {
        PendingRequest request;
        synchronized (pending) {
            request = pending.remove(payload.requestId());
        }
        // Unknown or already answered IDs are ignored, so each callback runs at most once.
        if (request == null) {
            return;
        }

        // Decoding and the callback run through execute on the client thread, so callbacks may
        // touch screen state directly.
        Minecraft.getInstance().execute(() -> {
            try {
                List<String> decoded = PlanningOrderProtocol.decode(payload.ids());
                // Each ID must parse to a known PlanningAlgorithmId and map to a client algorithm.
                // Any IllegalArgumentException thrown while decoding, parsing or building the
                // snapshot is caught below and reported as an invalid response instead of a
                // snapshot.
                PlanningAlgorithmOrderSnapshot snapshot = new PlanningAlgorithmOrderSnapshot(
                        payload.revision(), payload.editable(),
                        decoded.stream()
                                .map(id -> PlanningAlgorithmId.parse(id)
                                        .orElseThrow(() -> new IllegalArgumentException(
                                                "Unknown planning algorithm ID: " + id)))
                                .map(PlanningAlgorithm::fromProtocolId)
                                .toList());
                request.complete(payload, snapshot);
            } catch (IllegalArgumentException exception) {
                request.invalidResponse();
            }
        });
    }

    /**
     * Sealed to the two reply kinds, so receive can complete either one without knowing which
     * request it was.
     */
    private sealed interface PendingRequest
            permits PendingRefresh, PendingSave {
        void complete(PlanningOrderStatePayload payload, PlanningAlgorithmOrderSnapshot snapshot);

        void invalidResponse();
    }

    private record PendingRefresh(Consumer<RefreshResult> callback)
            implements PendingRequest {
        @Override
        public void complete(PlanningOrderStatePayload payload,
                             PlanningAlgorithmOrderSnapshot snapshot) {
            callback.accept(RefreshResult.success(snapshot));
        }

        @Override
        public void invalidResponse() {
            // A malformed reply to a refresh yields the disconnected snapshot with the invalid
            // response message key.
            callback.accept(new RefreshResult(
                    PlanningAlgorithmOrderSnapshot.disconnected(),
                    "gui.chexsonsaeutils.planning_order.status.invalid_response"));
        }
    }

    private record PendingSave(Consumer<SaveResult> callback)
            implements PendingRequest {
        @Override
        public void complete(PlanningOrderStatePayload payload,
                             PlanningAlgorithmOrderSnapshot snapshot) {
            // Only UPDATED counts as success. Any other result still passes on the decoded server
            // snapshot, together with a message key for the reason.
            if (payload.result() == PlanningOrderStatePayload.Result.UPDATED) {
                callback.accept(SaveResult.success(snapshot));
            } else {
                callback.accept(SaveResult.rejected(
                        snapshot, resultKey(payload.result())));
            }
        }

        @Override
        public void invalidResponse() {
            callback.accept(SaveResult.rejected(
                    PlanningAlgorithmOrderSnapshot.disconnected(),
                    "gui.chexsonsaeutils.planning_order.status.invalid_response"));
        }

        /**
         * Maps each known rejection result to its own message key. Any other result falls back to
         * the generic rejected key; UPDATED never reaches here because complete handles it first.
         */
        private static String resultKey(PlanningOrderStatePayload.Result result) {
            return switch (result) {
                case REVISION_MISMATCH ->
                        "gui.chexsonsaeutils.planning_order.status.stale";
                case INVALID_REQUEST ->
                        "gui.chexsonsaeutils.planning_order.status.invalid_request";
                case NOT_AUTHORIZED ->
                        "gui.chexsonsaeutils.planning_order.status.not_authorized";
                case PERSISTENCE_FAILED ->
                        "gui.chexsonsaeutils.planning_order.status.persistence_failed";
                default -> "gui.chexsonsaeutils.planning_order.status.rejected";
            };
        }
    }
}

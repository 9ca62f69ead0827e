/*
 * Defines how screens read and save the server-held planning order through callbacks, plus two
 * result records that always carry a snapshot and a non-null message key. The disconnected
 * implementation answers at once: refreshes yield the disconnected snapshot and saves are
 * rejected, so callers use the same callback flow without a connection.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import java.util.Objects;
import java.util.function.Consumer;

/** Asynchronous client boundary for the server-authoritative order. */
public interface PlanningAlgorithmOrderClientBridge {
    record RefreshResult(PlanningAlgorithmOrderSnapshot snapshot, String messageKey) {
        /**
         * A null message key becomes the empty string, the same value the success factory uses, so
         * callers can check for an empty key rather than null.
         */
        public RefreshResult {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            messageKey = Objects.requireNonNullElse(messageKey, "");
        }

        public static RefreshResult success(PlanningAlgorithmOrderSnapshot snapshot) {
            return new RefreshResult(snapshot, "");
        }
    }

    /**
     * Success is an explicit flag rather than something read from the key, because a successful
     * save still carries the saved message key.
     */
    record SaveResult(boolean success, PlanningAlgorithmOrderSnapshot snapshot, String messageKey) {
        public SaveResult {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            messageKey = Objects.requireNonNullElse(messageKey, "");
        }

        public static SaveResult success(PlanningAlgorithmOrderSnapshot snapshot) {
            return new SaveResult(true, snapshot,
                    "gui.chexsonsaeutils.planning_order.status.saved");
        }

        public static SaveResult rejected(PlanningAlgorithmOrderSnapshot snapshot,
                                          String messageKey) {
            return new SaveResult(false, snapshot, messageKey);
        }
    }

    boolean hasActiveConnection();

    void requestState(Consumer<RefreshResult> callback);

    void save(PlanningAlgorithmOrderSnapshot snapshot, Consumer<SaveResult> callback);

    static PlanningAlgorithmOrderClientBridge disconnected() {
        return DisconnectedBridge.INSTANCE;
    }

    final class DisconnectedBridge implements PlanningAlgorithmOrderClientBridge {
        private static final DisconnectedBridge INSTANCE = new DisconnectedBridge();

        private DisconnectedBridge() {
        }

        @Override
        public boolean hasActiveConnection() {
            return false;
        }

        @Override
        public void requestState(Consumer<RefreshResult> callback) {
            // Calls back synchronously, before requestState returns, whereas the network bridge
            // answers later on the client thread.
            callback.accept(new RefreshResult(PlanningAlgorithmOrderSnapshot.disconnected(),
                    "gui.chexsonsaeutils.planning_order.status.disconnected"));
        }

        @Override
        public void save(PlanningAlgorithmOrderSnapshot snapshot,
                         Consumer<SaveResult> callback) {
            // Hands back the caller's own snapshot, not the disconnected one, together with the
            // disconnected message key.
            callback.accept(SaveResult.rejected(snapshot,
                    "gui.chexsonsaeutils.planning_order.status.disconnected"));
        }
    }
}

/*
 * Forwards each received PlanningOrderStatePayload to one replaceable Receiver. Until install is
 * called, payloads go to a no-op receiver and are discarded.
 */
package git.chexson.chexsonsaeutils.network.planning;

import java.util.Objects;

public final class PlanningOrderClientResponseRouter {
    /**
     * The field is volatile, so a receiver installed on one thread is seen by dispatch on another.
     */
    private static volatile Receiver receiver = payload -> {
    };

    private PlanningOrderClientResponseRouter() {
    }

    public static void install(Receiver newReceiver) {
        receiver = Objects.requireNonNull(newReceiver, "newReceiver");
    }

    public static void dispatch(PlanningOrderStatePayload payload) {
        receiver.receive(payload);
    }

    @FunctionalInterface
    public interface Receiver {
        void receive(PlanningOrderStatePayload payload);
    }
}

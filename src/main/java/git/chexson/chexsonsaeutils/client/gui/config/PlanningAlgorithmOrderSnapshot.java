/*
 * Holds one server state: its revision, whether the client may edit, and the algorithm order. The
 * compact constructor rejects a negative revision or a null order, then validates the stored copy.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import java.util.List;
import java.util.Objects;

/**
 * Immutable projection of the server-owned planning algorithm order.
 */
public record PlanningAlgorithmOrderSnapshot(long revision, boolean editable,
        List<PlanningAlgorithm> order) {
    public PlanningAlgorithmOrderSnapshot {
        if (revision < 0) {
            throw new IllegalArgumentException("revision must not be negative");
        }
        // List.copyOf stores an unmodifiable copy and rejects null elements.
        order = List.copyOf(Objects.requireNonNull(order, "order"));
        FixedPlanningAlgorithmOrder.validate(order);
    }

    public static PlanningAlgorithmOrderSnapshot disconnected() {
        return new PlanningAlgorithmOrderSnapshot(
                0L, false, FixedPlanningAlgorithmOrder.defaultOrder());
    }
}

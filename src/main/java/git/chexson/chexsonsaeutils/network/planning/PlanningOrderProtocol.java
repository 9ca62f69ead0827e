/*
 * Converts planning algorithm orders between PlanningAlgorithmId values and the string lists sent
 * on the wire. It also derives the wire size bounds from the enums themselves. decode maps each
 * string to its canonical enum name, then returns whatever
 * PlanningServerConfig.requireCompleteOrder gives back for that list.
 */
package git.chexson.chexsonsaeutils.network.planning;

import git.chexson.chexsonsaeutils.config.PlanningAlgorithmOrderService;
import git.chexson.chexsonsaeutils.config.PlanningServerConfig;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningAlgorithmId;

import java.util.Arrays;
import java.util.List;

public final class PlanningOrderProtocol {
    /**
     * One id per enum constant, so the bound follows the enum as constants are added.
     */
    public static final int MAX_PLANNING_ALGORITHM_IDS = PlanningAlgorithmId.values().length;
    /**
     * Length of the longest constant name, used as the per-id string cap when writing and reading
     * ids.
     */
    public static final int MAX_PLANNING_ID_LENGTH = Arrays.stream(PlanningAlgorithmId.values())
            .mapToInt(id -> id.name().length())
            .max()
            .orElseThrow();
    /**
     * Same idea for Result names, so writing any Result name always fits its cap.
     */
    public static final int MAX_RESULT_NAME_LENGTH = Arrays.stream(PlanningOrderStatePayload.Result.values())
            .mapToInt(result -> result.name().length())
            .max()
            .orElseThrow();

    private PlanningOrderProtocol() {
    }

    public static List<String> decode(List<String> ids) {
        if (ids == null) {
            throw new IllegalArgumentException("Planning algorithm IDs must not be null");
        }
        List<String> canonical = ids.stream()
                .map(id -> PlanningAlgorithmId.parse(id)
                        .orElseThrow(() -> new IllegalArgumentException("Unknown planning algorithm ID: " + id))
                        .name())
                .toList();
        return PlanningServerConfig.requireCompleteOrder(canonical);
    }

    public static List<String> encode(List<PlanningAlgorithmId> order) {
        return order.stream().map(Enum::name).toList();
    }

    public static List<String> encode(PlanningAlgorithmOrderService.Snapshot snapshot) {
        // The snapshot's order is not checked here, and List.copyOf returns it as an unmodifiable
        // list.
        return List.copyOf(snapshot.order());
    }
}

/*
 * Lists the planning algorithms the client can order. Each one wraps a single PlanningAlgorithmId
 * and takes its string ID and translation keys from it. A reverse map built during class
 * initialization lets fromProtocolId turn a parsed protocol ID back into an algorithm, as the
 * network bridge does when decoding replies.
 */
package git.chexson.chexsonsaeutils.client.gui.config;

import git.chexson.chexsonsaeutils.crafting.solve.PlanningAlgorithmId;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Client-side planning algorithms, each mapped to exactly one protocol ID.
 */
public enum PlanningAlgorithm {
    GRAPH(PlanningAlgorithmId.GRAPH),
    NATIVE_AE2(PlanningAlgorithmId.NATIVE);

    /**
     * Enum constants are initialized before this field, so values() is complete here. A duplicate
     * or missing mapping throws during class initialization.
     */
    private static final Map<PlanningAlgorithmId, PlanningAlgorithm> BY_PROTOCOL_ID =
            buildReverseMapping();

    private final PlanningAlgorithmId protocolId;

    PlanningAlgorithm(PlanningAlgorithmId protocolId) {
        this.protocolId = protocolId;
    }

    public String id() {
        // The string ID is the protocol enum's constant name, which is what the network bridge
        // sends to the server.
        return protocolId.name();
    }

    public PlanningAlgorithmId protocolId() {
        return protocolId;
    }

    public String translationKey() {
        return protocolId.translationKey();
    }

    public String descriptionKey() {
        return protocolId.descriptionKey();
    }

    public static PlanningAlgorithm fromProtocolId(PlanningAlgorithmId id) {
        PlanningAlgorithm algorithm = BY_PROTOCOL_ID.get(Objects.requireNonNull(id, "id"));
        if (algorithm == null) {
            throw new IllegalArgumentException("Unmapped planning algorithm id: " + id);
        }
        return algorithm;
    }

    private static Map<PlanningAlgorithmId, PlanningAlgorithm> buildReverseMapping() {
        EnumMap<PlanningAlgorithmId, PlanningAlgorithm> mapping =
                new EnumMap<>(PlanningAlgorithmId.class);
        for (PlanningAlgorithm algorithm : values()) {
            if (mapping.put(algorithm.protocolId, algorithm) != null) {
                throw new IllegalStateException(
                        "Duplicate planning algorithm mapping: " + algorithm.protocolId);
            }
        }
        // Every PlanningAlgorithmId must have a client algorithm. Because duplicates were already
        // rejected, equal sizes mean the mapping is one-to-one.
        if (mapping.size() != PlanningAlgorithmId.values().length) {
            throw new IllegalStateException("Planning algorithm mapping is incomplete");
        }
        return Map.copyOf(mapping);
    }
}

/*
 * Identifies the configurable planning algorithms, each with a terminal flag and translation keys
 * for its name and description.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import java.util.Locale;
import java.util.Optional;

public enum PlanningAlgorithmId {
    /**
     * GRAPH is non-terminal, so in an ordered selection its decline or failure moves on to the
     * next algorithm; NATIVE is terminal.
     */
    GRAPH(false),
    NATIVE(true);

    private static final String TRANSLATION_PREFIX = "planning_algorithm.chexsonsaeutils.";

    private final boolean terminal;
    private final String translationKey;
    private final String descriptionKey;

    PlanningAlgorithmId(boolean terminal) {
        // Keys derive from the lower-case name, for example
        // planning_algorithm.chexsonsaeutils.graph and
        // planning_algorithm.chexsonsaeutils.graph.description.
        String keySuffix = name().toLowerCase(Locale.ROOT);
        this.translationKey = TRANSLATION_PREFIX + keySuffix;
        this.descriptionKey = translationKey + ".description";
        this.terminal = terminal;
    }

    public boolean terminal() {
        return terminal;
    }

    public boolean isTerminal() {
        return terminal;
    }

    public String translationKey() {
        return translationKey;
    }

    public String descriptionKey() {
        return descriptionKey;
    }

    /**
     * Tolerates case and surrounding spaces, so " native " gives NATIVE. Null or an unknown name
     * gives an empty Optional instead of an exception.
     */
    public static Optional<PlanningAlgorithmId> parse(String persistedId) {
        if (persistedId == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(valueOf(persistedId.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }
}

package git.chexson.chexsonsaeutils.crafting;

/** How a confirmed plan may start when it still misses items. */
public enum CraftingContinuationMode {
    /** Only a complete plan starts. */
    STANDARD(false),
    /** A plan with missing items starts too, and its CPU continues once they arrive. */
    CONTINUE_WITH_MISSING(true);

    private final boolean simulationStart;

    CraftingContinuationMode(boolean simulationStart) {
        this.simulationStart = simulationStart;
    }

    public boolean allowsSimulationStart() {
        return simulationStart;
    }
}

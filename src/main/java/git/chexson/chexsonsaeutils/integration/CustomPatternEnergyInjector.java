package git.chexson.chexsonsaeutils.integration;

/** Energy-injector capability provided by an optional integration. */
public interface CustomPatternEnergyInjector {
    /**
     * Whether the optional provider is present; injectEnergy should be gated on it.
     */
    boolean isInstalled();

    /**
     * Attempt to push up to {@code amount} AE into the installed provider and return the amount
     * actually consumed.
     */
    int injectEnergy(int amount);
}

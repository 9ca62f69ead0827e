/*
 * Declares the hooks an optional integration gives a custom pattern provider: an energy injector
 * that may be null, a delayed-init callback and a wireless-link update.
 */
package git.chexson.chexsonsaeutils.helpers.custompatternprovider;

import appeng.helpers.patternprovider.PatternProviderLogic;

import git.chexson.chexsonsaeutils.integration.CustomPatternEnergyInjector;

import org.jetbrains.annotations.Nullable;

public interface CustomPatternProviderIntegration {
    @Nullable
    CustomPatternEnergyInjector energyInjector();

    void handleDelayedInit(PatternProviderLogic logic);

    boolean updateWirelessLink(PatternProviderLogic logic);
}

/*
 * Builds the integration object for a custom pattern provider and decides which optional features
 * it gets from the mods loaded at that moment. The energy injector is created only when "appflux"
 * is loaded and is null otherwise. Wireless-link calls reach EapWirelessBridgeHelper only when
 * "extendedae_plus" is loaded. The mod check runs once per create call, and the record keeps the
 * result for later calls.
 */
package git.chexson.chexsonsaeutils.integration.patternprovider;

import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.helpers.patternprovider.PatternProviderLogic;

import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderIntegration;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderIntegrationFactory;
import git.chexson.chexsonsaeutils.helpers.custompatternprovider.CustomPatternProviderLogicHost;
import git.chexson.chexsonsaeutils.integration.CustomPatternEnergyInjector;
import git.chexson.chexsonsaeutils.integration.appflux.energy.AppFluxEnergyInjectorImpl;
import git.chexson.chexsonsaeutils.integration.extendedae_plus.wireless.EapWirelessBridgeHelper;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class CustomPatternProviderIntegrationFactoryImpl implements CustomPatternProviderIntegrationFactory {
    @Override
    public CustomPatternProviderIntegration create(
            CustomPatternProviderLogicHost host,
            IManagedGridNode mainNode,
            IActionSource actionSource
    ) {
        var mods = ModList.get();
        // Passing null here when appflux is absent means callers of energyInjector() must handle a
        // null injector.
        var energyInjector = mods.isLoaded("appflux")
                ? AppFluxEnergyInjectorImpl.create(host, mainNode, actionSource)
                : null;
        // Only the loaded flag is stored, not a helper instance, so each later call checks the
        // flag before touching EapWirelessBridgeHelper.
        return new IntegrationImpl(energyInjector, mods.isLoaded("extendedae_plus"));
    }

    private record IntegrationImpl(
            @Nullable CustomPatternEnergyInjector energyInjector,
            boolean wirelessInstalled
    ) implements CustomPatternProviderIntegration {
        @Override
        public void handleDelayedInit(PatternProviderLogic logic) {
            // Without extendedae_plus, delayed init does nothing for the wireless part.
            if (wirelessInstalled) {
                EapWirelessBridgeHelper.handleDelayedInit(logic);
            }
        }

        @Override
        public boolean updateWirelessLink(PatternProviderLogic logic) {
            // The && short-circuits, so without extendedae_plus the helper is never called and the
            // answer is false.
            return wirelessInstalled && EapWirelessBridgeHelper.updateWirelessLink(logic);
        }

        @Override
        @Nullable
        public CustomPatternEnergyInjector energyInjector() {
            return energyInjector;
        }
    }
}

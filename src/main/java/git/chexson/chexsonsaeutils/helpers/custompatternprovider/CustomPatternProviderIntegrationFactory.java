/*
 * Builds one provider's integration from its host, its managed grid node and the action source it
 * uses for network operations.
 */
package git.chexson.chexsonsaeutils.helpers.custompatternprovider;

import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;

public interface CustomPatternProviderIntegrationFactory {
    CustomPatternProviderIntegration create(CustomPatternProviderLogicHost host, IManagedGridNode mainNode, IActionSource actionSource);
}

/*
 * Builds provider capabilities bound to a lazily supplied grid, and exposes the terminal drops
 * object.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.networking.IGrid;

import java.util.function.Supplier;

public interface ProviderBatchCapabilitiesFactory {

    ProviderBatchCapabilities create(Supplier<IGrid> grid);

    DeclaredBatchTerminalDrops terminalDrops();
}

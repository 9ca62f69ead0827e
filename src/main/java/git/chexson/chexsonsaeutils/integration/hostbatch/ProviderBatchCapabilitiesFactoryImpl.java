/*
 * Each create call builds a new ProviderBatchCapabilitiesImpl with an empty host cache.
 * terminalDrops pairs the no-ledger value and then the id-mismatch value from
 * UselessBigIntegerReceipt.
 */
package git.chexson.chexsonsaeutils.integration.hostbatch;

import appeng.api.networking.IGrid;

import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchTerminalDrops;
import git.chexson.chexsonsaeutils.crafting.hostbatch.ProviderBatchCapabilities;
import git.chexson.chexsonsaeutils.crafting.hostbatch.ProviderBatchCapabilitiesFactory;
import git.chexson.chexsonsaeutils.integration.uselessmod.UselessBigIntegerReceipt;

import java.util.function.Supplier;

public final class ProviderBatchCapabilitiesFactoryImpl implements ProviderBatchCapabilitiesFactory {

    @Override
    public ProviderBatchCapabilities create(Supplier<IGrid> grid) {
        // The supplier is stored unread; the implementation calls it only when it first builds a
        // host for a provider.
        return new ProviderBatchCapabilitiesImpl(grid);
    }

    @Override
    public DeclaredBatchTerminalDrops terminalDrops() {
        return new DeclaredBatchTerminalDrops(
                UselessBigIntegerReceipt.terminalDroppedNoLedger(),
                UselessBigIntegerReceipt.terminalDroppedIdMismatch());
    }
}

package git.chexson.chexsonsaeutils.crafting.formalmachine;

import appeng.api.crafting.IPatternDetails;

/**
 * Provider-side capability that can be offered a formal batch of pattern executions directly.
 */
public interface IFormalMachineCraftingProvider {

    boolean supportsFastBatch(IPatternDetails pattern);

    boolean canAcceptBatchKey(FormalMachineBatchKey batchKey);

    int getDispatchBackpressure();

    int getDispatchOperationTicks();

    String getMachineIdentity();

    /**
     * Offers the whole request in one call. The outcome comes back as a
     * FormalMachineFastPathResult.
     */
    FormalMachineFastPathResult offerFastBatch(FormalMachineBatchRequest request);
}

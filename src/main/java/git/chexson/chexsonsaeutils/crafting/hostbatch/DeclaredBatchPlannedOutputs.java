/*
 * Supplies planned network outputs as a wide key counter, or null if none are available.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;

import org.jetbrains.annotations.Nullable;

public interface DeclaredBatchPlannedOutputs {
    @Nullable
    WideKeyCounter takePlannedNetworkOutputs();
}

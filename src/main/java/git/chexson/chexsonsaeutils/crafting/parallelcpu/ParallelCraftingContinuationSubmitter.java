/*
 * Declares a single entry point that submits a partial continuation job for a crafting plan,
 * optionally onto a reserved CPU and with a power-priority flag, and returns a submit result or
 * null.
 */
package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

public interface ParallelCraftingContinuationSubmitter {
    @Nullable
    ICraftingSubmitResult submitParallelContinuationPartialJob(
            ICraftingPlan plan,
            @Nullable ICraftingRequester requester,
            @Nullable ICraftingCPU reservedCpu,
            boolean prioritizePower,
            IActionSource src
    );
}

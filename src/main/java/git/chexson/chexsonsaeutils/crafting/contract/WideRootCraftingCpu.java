/*
 * Default methods let a crafting CPU check and submit a plan whose byte size is read as a wide
 * amount rather than a long. Both methods cast this to ICraftingCPU, so only ICraftingCPU
 * implementations can use them without a ClassCastException.
 */
package git.chexson.chexsonsaeutils.crafting.contract;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

public interface WideRootCraftingCpu {
    /**
     * True when the plan's resolved byte count is no larger than the CPU's available storage, so
     * an exactly equal size still fits.
     */
    default boolean canSubmitWideJob(ICraftingPlan plan) {
        return WideAmountPlanCarrier.resolveBytes(plan)
                .compareTo(PlanAmount.of(((ICraftingCPU) this).getAvailableStorage())) <= 0;
    }

    default ICraftingSubmitResult submitWideJob(IGrid grid, ICraftingPlan plan, IActionSource source) {
        // Submits through the grid's crafting service with no requester and this CPU as the fixed
        // target.
        return grid.getCraftingService().submitJob(plan, null, (ICraftingCPU) this, true, source);
    }
}

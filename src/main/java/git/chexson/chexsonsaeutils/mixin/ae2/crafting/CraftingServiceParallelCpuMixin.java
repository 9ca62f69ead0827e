/*
 * Hooks AE2's CraftingService so that each hook delegates to ParallelCraftingCpuCluster with the
 * service's own grid. The CPU set from getCpus is replaced by the cluster's combined set.
 * submitJob is first offered to the cluster for routing. The two interfaces the mixin adds forward
 * crafting-id lookups and continuation submissions to the cluster. Every path reads the shadowed
 * grid field, so the cluster always works on the grid this service belongs to.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.crafting;

import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.me.Grid;
import appeng.me.service.CraftingService;

import com.google.common.collect.ImmutableSet;

import git.chexson.chexsonsaeutils.crafting.SourceCpuHandle;
import git.chexson.chexsonsaeutils.crafting.SourceCpuResolver;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingContinuationSubmitter;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCpuCluster;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * AE2's crafting service offers the grid's parallel CPUs beside its own, hands them the submissions
 * meant for them, finds their running jobs by crafting id and submits continuation jobs to them.
 */
@Mixin(value = CraftingService.class, remap = false)
public abstract class CraftingServiceParallelCpuMixin implements SourceCpuResolver, ParallelCraftingContinuationSubmitter {
    /**
     * Shadowed so each hook below can hand the service's own grid to the cluster.
     */
    @Shadow
    @Final
    private Grid grid;

    /**
     * Runs at RETURN, so AE2 has already built its own CPU set, which is passed to the cluster and
     * then replaced by what it returns.
     */
    @Inject(method = "getCpus", at = @At("RETURN"), cancellable = true)
    private void chexsonsaeutils$withParallelCpus(CallbackInfoReturnable<ImmutableSet<ICraftingCPU>> callback) {
        callback.setReturnValue(ParallelCraftingCpuCluster.withParallelCpus(grid, callback.getReturnValue()));
    }

    /**
     * Runs at HEAD, before AE2 touches the plan; prioritizePower is received but not passed to the
     * cluster.
     */
    @Inject(method = "submitJob", at = @At("HEAD"), cancellable = true)
    private void chexsonsaeutils$submitToParallelCpu(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src,
            CallbackInfoReturnable<ICraftingSubmitResult> callback) {
        ICraftingSubmitResult routed = ParallelCraftingCpuCluster.routeSubmit(grid, job, requestingMachine, target, src);
        // A non-null result means the cluster took the job, so it is returned and AE2's own
        // submission never runs. A null result falls through to AE2's normal submitJob.
        if (routed != null) {
            callback.setReturnValue(routed);
        }
    }

    /**
     * Finds the CPU running the job with this crafting id by asking the cluster; the result may be
     * null.
     */
    @Override
    @Nullable
    public SourceCpuHandle chexsonsaeutils$findSourceCpu(UUID craftingId) {
        return ParallelCraftingCpuCluster.findSourceCpu(grid, craftingId);
    }

    /**
     * Continuation plans go straight to the cluster, which receives the reserved CPU as its
     * target; AE2's submitJob path is not involved.
     */
    @Override
    public ICraftingSubmitResult submitParallelContinuationPartialJob(ICraftingPlan plan,
            @Nullable ICraftingRequester requester, @Nullable ICraftingCPU reservedCpu, boolean prioritizePower,
            IActionSource src) {
        return ParallelCraftingCpuCluster.submitContinuation(grid, plan, requester, reservedCpu, src);
    }
}

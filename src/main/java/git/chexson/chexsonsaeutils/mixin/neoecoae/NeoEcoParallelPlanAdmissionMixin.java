/*
 * Guards both submitJob and submitPartialJob of the parallel crafting CPU cluster before either
 * method body runs. Each plan goes to NeoEco's external CPU check. Plans it supports continue into
 * the original method. Any other plan is logged by class name and answered with INCOMPLETE_PLAN,
 * so the original body never executes for it.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.crafting.execution.CraftingSubmitResult;

import cn.dancingsnow.neoecoae.crafting.execution.ECOExternalCpuSupport;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCpuCluster;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 拒绝把需要 ECO 执行器的 NeoEco 规划提交到并行 CPU。
 * 只在方法头部短路，不改动 submitJob 的其余逻辑。
 */
@Mixin(value = ParallelCraftingCpuCluster.class, remap = false)
public abstract class NeoEcoParallelPlanAdmissionMixin {
    @Inject(method = { "submitJob", "submitPartialJob" }, at = @At("HEAD"), cancellable = true)
    private void chexsonsaeutils$validatePlan(IGrid grid, ICraftingPlan plan,
            ICraftingRequester requester, IActionSource source, long tick,
            CallbackInfoReturnable<ICraftingSubmitResult> result) {
        // Returning without setting a value lets the original method run unchanged.
        if (ECOExternalCpuSupport.supportsPlan(plan)) return;
        LogUtils.getLogger().warn("NeoEco 计划 {} 需要 ECO 执行器，拒绝并行 CPU 对 long 投影的截断执行",
                plan.getClass().getName());
        // Setting the return value on this cancellable callback ends the call, and the submitter
        // sees an incomplete plan.
        result.setReturnValue(CraftingSubmitResult.INCOMPLETE_PLAN);
    }
}

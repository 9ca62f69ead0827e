/*
 * Intercepts the static insert of the external CPU output router at its head. When the target CPU
 * is a ParallelCraftingCPU that is an active virtual CPU, a ParallelActiveCpuHandle built from its
 * cluster and the crafting id performs the insert, and its result becomes the router's return
 * value.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.api.me.output.ECOExternalCpuOutputRouter;

import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelActiveCpuHandle;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCPU;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// 发往活动并行虚拟 CPU 的输出改由其集群句柄接收。
@Pseudo
@Mixin(value = ECOExternalCpuOutputRouter.class, remap = false)
public abstract class NeoEcoExternalCpuOutputMixin {

    @Inject(method = "insert", at = @At("HEAD"), cancellable = true)
    private static void chexsonsaeutils$insert(
        ICraftingCPU cpu,
        UUID craftingId,
        AEKey key,
        long amount,
        Actionable mode,
        CallbackInfoReturnable<Long> callback
    ) {
        // Any other CPU, or a parallel CPU that is not active, leaves the callback untouched, so
        // the router's own insert runs.
        if (!(cpu instanceof ParallelCraftingCPU parallel) || !parallel.isActiveVirtualCpu()) {
            return;
        }
        var active = new ParallelActiveCpuHandle(parallel.cluster(), craftingId);
        // Setting the return value on this cancellable callback skips the original method. The
        // cluster's own source is used as the action source, not one passed in.
        callback.setReturnValue(active.insert(key, amount, mode, parallel.cluster().source()));
    }
}

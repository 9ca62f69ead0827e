/*
 * Hooks the start of CraftingPlanSummary.write, so the summary object goes to Ae2ctJobBridge
 * before any of its fields reach the buffer.
 */
package git.chexson.chexsonsaeutils.mixin.ae2ct;

import appeng.menu.me.crafting.CraftingPlanSummary;

import git.chexson.chexsonsaeutils.integration.ae2ct.Ae2ctJobBridge;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// 写出前把缺失的 job 补成空 job。
@Mixin(value = CraftingPlanSummary.class, priority = 1100, remap = false)
public abstract class AE2CraftingPlanSummaryJobGuardMixin {

    /**
     * Runs at HEAD, ahead of the original write body. The buffer argument is never touched; only
     * the summary instance is handed on.
     */
    @Inject(method = "write", at = @At("HEAD"), remap = false)
    private void chexsonsaeutils$fillMissingAe2ctJob(RegistryFriendlyByteBuf buffer, CallbackInfo ci) {
        Ae2ctJobBridge.fillEmptyJobWhenMissing(this);
    }
}

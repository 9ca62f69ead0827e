/*
 * Cancels NeoEco's confirm-screen routing at the start of the method when the screen is this mod's
 * wide-amount craft confirm screen, so that screen stays in place. Any other screen falls through
 * to NeoEco's normal route.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import cn.dancingsnow.neoecoae.client.ECOCraftConfirmScreenIntegration;

import git.chexson.chexsonsaeutils.client.gui.crafting.WideAmountCraftConfirmScreen;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 宽位规划界面自带确认屏，跳过 NeoEco 追加的确认屏路由；其他来源保持原样。
 */
@Mixin(value = ECOCraftConfirmScreenIntegration.class, remap = false)
public abstract class NeoEcoOwnPlanPreviewMixin {
    /**
     * The injection is at HEAD and cancellable, so the original route body is skipped only in the
     * cancelled case.
     */
    @Inject(method = "route", at = @At("HEAD"), cancellable = true, remap = false)
    private static void chexsonsaeutils$keepOwnPreview(Screen screen, boolean renderFallback,
            CallbackInfo ci) {
        if (screen instanceof WideAmountCraftConfirmScreen) ci.cancel();
    }
}

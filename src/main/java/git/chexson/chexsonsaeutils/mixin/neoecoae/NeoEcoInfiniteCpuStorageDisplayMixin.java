/*
 * Short-circuits NEByteFormatter.formatCpuStorage for the largest long value.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Long.MAX_VALUE 的 CPU 存储视为无限容量，显示为 ∞。
@Pseudo
@Mixin(targets = "cn.dancingsnow.neoecoae.crafting.display.format.NEByteFormatter", remap = false)
public abstract class NeoEcoInfiniteCpuStorageDisplayMixin {

    @Inject(method = "formatCpuStorage", at = @At("HEAD"), cancellable = true, remap = false)
    private static void chexsonsaeutils$infiniteCapacity(long bytes, CallbackInfoReturnable<String> callback) {
        // Only exactly Long.MAX_VALUE is replaced. For example, Long.MAX_VALUE - 1 still goes
        // through the normal formatting.
        if (bytes == Long.MAX_VALUE) {
            callback.setReturnValue("∞");
        }
    }
}

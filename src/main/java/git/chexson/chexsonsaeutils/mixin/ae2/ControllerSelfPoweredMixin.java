package git.chexson.chexsonsaeutils.mixin.ae2;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.blockentity.powersink.AEBasePoweredBlockEntity;

import git.chexson.chexsonsaeutils.block.controller.SelfPoweredController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A controller whose block is a {@link SelfPoweredController} powers its own grid: its energy
 * buffer, which AE2 offers the grid as a public power storage, always reads full and gives
 * whatever is drawn from it, as an endless energy source does. AE2 declares both methods final on
 * the powered base class, so they are injected there and act only for such a controller.
 */
@Mixin(value = AEBasePoweredBlockEntity.class, remap = false)
public abstract class ControllerSelfPoweredMixin {
    @Shadow
    public abstract double getAEMaxPower();

    @Inject(method = "extractAEPower(DLappeng/api/config/Actionable;Lappeng/api/config/PowerMultiplier;)D",
            at = @At("HEAD"), cancellable = true)
    private void chexsonsaeutils$extractEndlessly(double amount, Actionable mode, PowerMultiplier multiplier,
            CallbackInfoReturnable<Double> callback) {
        if (chexsonsaeutils$selfPowered()) {
            callback.setReturnValue(amount);
        }
    }

    @Inject(method = "getAECurrentPower", at = @At("HEAD"), cancellable = true)
    private void chexsonsaeutils$readFull(CallbackInfoReturnable<Double> callback) {
        if (chexsonsaeutils$selfPowered()) {
            callback.setReturnValue(getAEMaxPower());
        }
    }

    @Unique
    private boolean chexsonsaeutils$selfPowered() {
        return (Object) this instanceof ControllerBlockEntity controller
                && controller.getBlockState().getBlock() instanceof SelfPoweredController;
    }
}

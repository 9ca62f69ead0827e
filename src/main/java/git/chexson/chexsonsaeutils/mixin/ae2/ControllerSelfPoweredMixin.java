package git.chexson.chexsonsaeutils.mixin.ae2;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.blockentity.networking.ControllerBlockEntity;
import appeng.blockentity.powersink.AEBasePoweredBlockEntity;

import git.chexson.chexsonsaeutils.block.controller.SelfPoweredController;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A controller whose block is a {@link SelfPoweredController} powers its own grid: its energy
 * buffer, which AE2 offers the grid as a public power storage, always reads full and gives
 * whatever is drawn from it, as an endless energy source does.
 */
@Mixin(value = ControllerBlockEntity.class, remap = false)
public abstract class ControllerSelfPoweredMixin extends AEBasePoweredBlockEntity {
    protected ControllerSelfPoweredMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return chexsonsaeutils$selfPowered() ? multiplier.multiply(amount) : super.extractAEPower(amount, mode, multiplier);
    }

    @Override
    public double getAECurrentPower() {
        return chexsonsaeutils$selfPowered() ? getAEMaxPower() : super.getAECurrentPower();
    }

    private boolean chexsonsaeutils$selfPowered() {
        return getBlockState().getBlock() instanceof SelfPoweredController;
    }
}

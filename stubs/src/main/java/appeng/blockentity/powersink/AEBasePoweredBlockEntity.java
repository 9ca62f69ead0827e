// Stand-in for AE2's appeng.blockentity.powersink.AEBasePoweredBlockEntity: a networked block entity with an
// internal energy buffer it offers to its grid; nothing charges it here, the stand-in grid's energy always sufficing.
// Reading and drawing the buffer are final, as in AE2, and are what this mod's ControllerSelfPoweredMixin targets;
// the stand-in carries that mixin: a controller whose block is the mod's SelfPoweredController reads full and gives
// whatever is drawn.
package appeng.blockentity.powersink;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.blockentity.networking.ControllerBlockEntity;

import git.chexson.chexsonsaeutils.block.controller.SelfPoweredController;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AEBasePoweredBlockEntity extends AENetworkedBlockEntity implements IAEPowerStorage {
    private double internalMaxPower = 10_000;
    private double internalCurrentPower;

    public AEBasePoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(IAEPowerStorage.class, this);
    }

    protected void setInternalMaxPower(double maxPower) {
        this.internalMaxPower = maxPower;
    }

    @Override
    public final double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        if (selfPowered()) return multiplier.multiply(amount);
        double extracted = Math.min(multiplier.multiply(amount), internalCurrentPower);
        if (mode == Actionable.MODULATE) internalCurrentPower -= extracted;
        return extracted;
    }

    @Override
    public double getAEMaxPower() {
        return internalMaxPower;
    }

    @Override
    public final double getAECurrentPower() {
        return selfPowered() ? getAEMaxPower() : internalCurrentPower;
    }

    private boolean selfPowered() {
        return this instanceof ControllerBlockEntity controller
                && controller.getBlockState().getBlock() instanceof SelfPoweredController;
    }
}

// Stand-in for AE2's appeng.blockentity.powersink.AEBasePoweredBlockEntity: a networked block entity with an
// internal energy buffer it offers to its grid. Reading and drawing the buffer are final, as in AE2.
package appeng.blockentity.powersink;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;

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
    public double injectAEPower(double amount, Actionable mode) {
        double accepted = Math.min(amount, internalMaxPower - internalCurrentPower);
        if (mode == Actionable.MODULATE) internalCurrentPower += accepted;
        return amount - accepted;
    }

    @Override
    public final double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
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
        return internalCurrentPower;
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        return true;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        return AccessRestriction.READ_WRITE;
    }
}

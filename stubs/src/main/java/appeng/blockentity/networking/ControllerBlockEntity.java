// Stand-in for AE2's appeng.blockentity.networking.ControllerBlockEntity: the controller; each server tick it
// updates its shown state from whether its grid has power.
package appeng.blockentity.networking;

import appeng.blockentity.powersink.AEBasePoweredBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ControllerBlockEntity extends AEBasePoweredBlockEntity {
    private State state = State.OFFLINE;
    private long ticks;

    public ControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        setInternalMaxPower(8000);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, ControllerBlockEntity controller) {
        controller.ticks++;
        controller.state = controller.getMainNode().isPowered() ? State.ONLINE : State.OFFLINE;
    }

    public State getControllerState() {
        return state;
    }

    public long getTicks() {
        return ticks;
    }

    public enum State { OFFLINE, ONLINE, CONFLICTED }
}

// Stand-in for AE2's appeng.blockentity.networking.ControllerBlockEntity: the controller, a powered block entity
// whose energy buffer its grid draws on.
package appeng.blockentity.networking;

import appeng.blockentity.powersink.AEBasePoweredBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ControllerBlockEntity extends AEBasePoweredBlockEntity {
    public ControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
        setInternalMaxPower(8000);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState blockState, ControllerBlockEntity controller) {
    }
}

// Stand-in for AE2's appeng.api.orientation.BlockOrientation: the way a block faces, read from its state's facing
// property (north for blocks without one), giving the world side of each relative side.
package appeng.api.orientation;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public record BlockOrientation(Direction facing) {
    public static BlockOrientation get(BlockState state) {
        return new BlockOrientation(state.hasProperty(BlockStateProperties.FACING)
                ? state.getValue(BlockStateProperties.FACING) : Direction.NORTH);
    }

    public Direction getSide(RelativeSide side) {
        return side == RelativeSide.FRONT ? facing : facing.getOpposite();
    }
}

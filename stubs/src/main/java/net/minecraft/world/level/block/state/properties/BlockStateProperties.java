// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BlockStateProperties: the shared
// properties blocks declare.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    private BlockStateProperties() {}
}

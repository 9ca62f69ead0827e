// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder: the square edge of a world, at its default
// size around the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private static final double SIZE = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = SIZE / 2;
        return pos.getX() + 1 > -half && pos.getX() < half && pos.getZ() + 1 > -half && pos.getZ() < half;
    }
}

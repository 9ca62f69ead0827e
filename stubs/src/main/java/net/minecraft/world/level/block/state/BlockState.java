// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block; the stand-in has no properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == net.minecraft.world.level.block.Blocks.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}

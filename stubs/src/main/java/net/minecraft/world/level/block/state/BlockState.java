// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block; the stand-in has no properties.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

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

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return block.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        block.onRemove(this, level, pos, newState, movedByPiston);
    }

    /** The block's outline; air has none. */
    public VoxelShape getShape(Level level, BlockPos pos, CollisionContext context) {
        return isAir() ? Shapes.empty() : block.getShape(this, level, pos, context);
    }

    public int getSignal(Level level, BlockPos pos, Direction direction) {
        return block.getSignal(this, level, pos, direction);
    }

    /** A player starts mining the block. */
    public void attack(Level level, BlockPos pos, Player player) {
        block.attack(this, level, pos, player);
    }

    /** The share of the block a player mines in one tick. */
    public float getDestroyProgress(Player player, Level level, BlockPos pos) {
        return block.getDestroyProgress(this, player, level, pos);
    }

    public boolean isAir() {
        return block == net.minecraft.world.level.block.Blocks.AIR;
    }

    @Override
    public String toString() {
        return "Block{" + block + "}";
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: only what this mod calls; by default a
// block does nothing when used, fills its cell, gives no signal, and takes its destroy time to mine by hand.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    private final float destroyTime;

    protected BlockBehaviour(Properties properties) {
        this.destroyTime = properties.destroyTime;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The block at the position is being replaced by another; its block entity is still in the level. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected VoxelShape getShape(BlockState state, Level level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected int getSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    /**
     * A block of destroy time t takes 30 t ticks to mine by hand (the stand-in's items are no tools); one of time 0 breaks
     * at once, one of time -1 never.
     */
    protected float getDestroyProgress(BlockState state, Player player, Level level, BlockPos pos) {
        if (destroyTime < 0) return 0;
        return player.getDestroySpeed(state) / destroyTime / 30;
    }

    public static class Properties {
        private float destroyTime;

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            return this;
        }
    }
}

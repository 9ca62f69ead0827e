// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    /** After placing: hands what the item carries to the placed block entity; true when it changed anything. */
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        return false;
    }

    /**
     * Places the block, in the state it chooses for the placement, in the space in front of the clicked face, if that
     * space is empty, hands it what the item carries, and uses one item.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        Level level = context.getLevel();
        if (!level.getBlockState(pos).isAir()) return InteractionResult.FAIL;
        var state = block.getStateForPlacement(new BlockPlaceContext(context));
        if (state == null) return InteractionResult.FAIL;
        level.setBlock(pos, state, 3);
        updateCustomBlockEntityTag(pos, level, context.getPlayer(), context.getItemInHand(), state);
        block.setPlacedBy(level, pos, state, context.getPlayer(), context.getItemInHand());
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}

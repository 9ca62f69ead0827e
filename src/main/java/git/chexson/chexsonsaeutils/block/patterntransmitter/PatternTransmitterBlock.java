package git.chexson.chexsonsaeutils.block.patterntransmitter;

import appeng.block.AEBaseEntityBlock;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.blockentity.patterntransmitter.PatternTransmitterBlockEntity;
import git.chexson.chexsonsaeutils.menu.patterntransmitter.PatternTransmitterMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The pattern transmitter: its back joins the source network, its front the receiver network. It faces away from the
 * block it is placed against, so that block touches its back.
 */
public final class PatternTransmitterBlock extends AEBaseEntityBlock<PatternTransmitterBlockEntity> {
    public PatternTransmitterBlock() {
        super(BlockBehaviour.Properties.of().strength(2.2f, 11.0f));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    /** Anyone may open the menu; only the owner or an operator may change what it shows. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        PatternTransmitterBlockEntity transmitter = getBlockEntity(level, pos);
        if (transmitter == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            MenuOpener.open(PatternTransmitterMenu.TYPE, player, MenuLocators.forBlockEntity(transmitter));
        }
        return InteractionResult.SUCCESS;
    }
}

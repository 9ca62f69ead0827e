package git.chexson.chexsonsaeutils.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.blockentity.crafting.ExtremeAssemblerBlockEntity;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The extreme assembler: its block entity holds the pattern slots and crafts their patterns for the
 * grid. Using it with an empty hand opens its pattern matrix.
 */
public final class ExtremeAssemblerBlock extends AEBaseEntityBlock<ExtremeAssemblerBlockEntity> {
    public ExtremeAssemblerBlock() {
        super(Properties.of().strength(2.2f, 11.0f));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        ExtremeAssemblerBlockEntity assembler = getBlockEntity(level, pos);
        if (assembler == null) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            MenuOpener.open(ChexsonsaeutilsContent.EXTREME_ASSEMBLER_MENU.get(), player, MenuLocators.forBlockEntity(assembler));
        }
        return InteractionResult.SUCCESS;
    }

    /** The position's saved pattern slots go with the block; its patterns drop as items. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        ExtremeAssemblerBlockEntity assembler = getBlockEntity(level, pos);
        if (assembler != null && !level.isClientSide()) {
            assembler.onBlockRemovedFromWorld();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

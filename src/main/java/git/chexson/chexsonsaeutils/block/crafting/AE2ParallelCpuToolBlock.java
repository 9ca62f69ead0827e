/*
 * Opens the parallel CPU's menu on the server when the block is used with an empty hand, locating
 * the menu through the block's entity.
 */
package git.chexson.chexsonsaeutils.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The parallel crafting CPU block; its block entity hosts the CPU on the grid. Using it opens the CPU menu.
 */
public final class AE2ParallelCpuToolBlock extends AEBaseEntityBlock<AE2ParallelCpuToolBlockEntity> {
    /**
     * The one-argument strength sets hardness and blast resistance both to 2.2.
     */
    public AE2ParallelCpuToolBlock() {
        super(Properties.of().strength(2.2f));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        AE2ParallelCpuToolBlockEntity host = getBlockEntity(level, pos);
        if (host == null) {
            // PASS when no block entity is found, so the use isn't consumed.
            return InteractionResult.PASS;
        }
        // Only the server opens the menu, which is then synced to the client; the client still
        // returns SUCCESS so the hand swings.
        if (!level.isClientSide()) {
            MenuOpener.open(ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL_CPU_MENU.get(), player, MenuLocators.forBlockEntity(host));
        }
        return InteractionResult.SUCCESS;
    }
}

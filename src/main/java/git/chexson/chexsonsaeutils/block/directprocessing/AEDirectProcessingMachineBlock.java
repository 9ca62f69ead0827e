/*
 * Opens the direct-processing machine's menu on the server when the block is used with an empty
 * hand, finding its block entity at the clicked position. When no entity is there the use passes
 * on unhandled.
 */
package git.chexson.chexsonsaeutils.block.directprocessing;

import appeng.block.AEBaseEntityBlock;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.blockentity.directprocessing.AEDirectProcessingMachineBlockEntity;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The direct-processing machine's block; its block entity type and ticker are bound when the type registers. Using
 * it opens the machine's menu.
 */
public final class AEDirectProcessingMachineBlock extends AEBaseEntityBlock<AEDirectProcessingMachineBlockEntity> {
    public AEDirectProcessingMachineBlock() {
        // Hardness 2.2 and blast resistance 11, matching the custom pattern provider block.
        super(BlockBehaviour.Properties.of().strength(2.2f, 11.0f));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        AEDirectProcessingMachineBlockEntity host = getBlockEntity(level, pos);
        if (host == null) {
            // PASS rather than a failure, so other interaction handling may still act.
            return InteractionResult.PASS;
        }
        // The client returns SUCCESS without opening anything; the server-side open syncs the menu
        // to the player.
        if (!level.isClientSide()) {
            MenuOpener.open(ChexsonsaeutilsContent.AE_DIRECT_PROCESSING_MACHINE_MENU.get(), player, MenuLocators.forBlockEntity(host));
        }
        return InteractionResult.SUCCESS;
    }
}

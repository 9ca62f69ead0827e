/*
 * Opens the custom pattern provider's menu on the server when the block is used with an empty
 * hand, finding its block entity at the clicked position. With no entity there the interaction
 * passes on unused.
 */
package git.chexson.chexsonsaeutils.block.custompatternprovider;

import appeng.block.AEBaseEntityBlock;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuLocators;

import git.chexson.chexsonsaeutils.blockentity.custompatternprovider.CustomPatternProviderBlockEntity;
import git.chexson.chexsonsaeutils.menu.custompatternprovider.CustomPatternProviderMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The custom pattern provider's block; its block entity type and ticker are bound when the type registers. Using it
 * opens the provider's pattern pages.
 */
public class CustomPatternProviderBlock extends AEBaseEntityBlock<CustomPatternProviderBlockEntity> {
    public CustomPatternProviderBlock() {
        // Hardness 2.2 and blast resistance 11, the same values as the direct-processing machine
        // block.
        super(BlockBehaviour.Properties.of().strength(2.2f, 11.0f));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        CustomPatternProviderBlockEntity blockEntity = getBlockEntity(level, pos);
        if (blockEntity == null) {
            // PASS lets other interaction handling continue when no entity of this type is
            // present.
            return InteractionResult.PASS;
        }
        if (!level.isClientSide()) {
            // The menu type comes from the menu class's static TYPE field rather than a registry
            // holder.
            MenuOpener.open(CustomPatternProviderMenu.TYPE, player, MenuLocators.forBlockEntity(blockEntity));
        }
        return InteractionResult.SUCCESS;
    }
}

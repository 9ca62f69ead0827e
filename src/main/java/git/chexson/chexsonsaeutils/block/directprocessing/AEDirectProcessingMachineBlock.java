package git.chexson.chexsonsaeutils.block.directprocessing;

import appeng.block.AEBaseEntityBlock;

import git.chexson.chexsonsaeutils.blockentity.directprocessing.AEDirectProcessingMachineBlockEntity;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The direct-processing machine's block; its block entity type and ticker are bound when the type registers.
 */
public final class AEDirectProcessingMachineBlock extends AEBaseEntityBlock<AEDirectProcessingMachineBlockEntity> {
    public AEDirectProcessingMachineBlock() {
        super(BlockBehaviour.Properties.of().strength(2.2f, 11.0f));
    }
}

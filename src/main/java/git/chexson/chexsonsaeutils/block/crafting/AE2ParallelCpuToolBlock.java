package git.chexson.chexsonsaeutils.block.crafting;

import appeng.block.AEBaseEntityBlock;

import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;

/**
 * The parallel crafting CPU block; its block entity hosts the CPU on the grid.
 */
public final class AE2ParallelCpuToolBlock extends AEBaseEntityBlock<AE2ParallelCpuToolBlockEntity> {
    public AE2ParallelCpuToolBlock() {
        super(Properties.of().strength(2.2f));
    }
}

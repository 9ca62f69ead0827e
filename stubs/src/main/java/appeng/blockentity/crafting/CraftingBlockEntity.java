// Stand-in for AE2's appeng.blockentity.crafting.CraftingBlockEntity: a crafting storage block on a grid. Each one
// forms a CPU of its own block's storage size (AE2 joins adjacent units into one multiblock; that is not rebuilt).
package appeng.blockentity.crafting;

import appeng.block.crafting.CraftingUnitBlock;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingBlockEntity extends AENetworkedBlockEntity {
    private final CraftingCPUCluster cluster;

    public CraftingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.cluster = new CraftingCPUCluster(((CraftingUnitBlock) state.getBlock()).storageBytes());
    }

    public CraftingCPUCluster getCluster() {
        return cluster;
    }
}

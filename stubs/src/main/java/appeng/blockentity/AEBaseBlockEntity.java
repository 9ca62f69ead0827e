// Stand-in for AE2's appeng.blockentity.AEBaseBlockEntity: AE2's block entity base.
package appeng.blockentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AEBaseBlockEntity extends BlockEntity {
    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void saveChanges() {
        setChanged();
    }

    public void onReady() {
    }
}

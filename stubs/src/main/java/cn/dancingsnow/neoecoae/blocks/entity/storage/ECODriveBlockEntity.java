// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.blocks.entity.storage.ECODriveBlockEntity: the drive of an ECO
// storage system, mounting the ECO cells put into it into its grid.
package cn.dancingsnow.neoecoae.blocks.entity.storage;

import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ECODriveBlockEntity extends AENetworkedBlockEntity implements IStorageProvider {
    private final List<MEStorage> cells = new ArrayList<>();

    public ECODriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        getMainNode().addService(IStorageProvider.class, this);
    }

    public void addCell(MEStorage cell) {
        cells.add(cell);
    }

    @Override
    public void mountInventories(IStorageMounts storageMounts) {
        cells.forEach(storageMounts::mount);
    }
}

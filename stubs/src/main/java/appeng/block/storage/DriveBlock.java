// Stand-in for AE2's appeng.block.storage.DriveBlock: the drive block.
package appeng.block.storage;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.storage.DriveBlockEntity;

public class DriveBlock extends AEBaseEntityBlock<DriveBlockEntity> {
    public DriveBlock() {
        super(Properties.of().strength(2.2f));
    }
}

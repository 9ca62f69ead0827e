// Stand-in for AE2's appeng.block.networking.ControllerBlock: the controller block.
package appeng.block.networking;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.networking.ControllerBlockEntity;

public class ControllerBlock extends AEBaseEntityBlock<ControllerBlockEntity> {
    public ControllerBlock() {
        super(Properties.of().strength(6));
    }
}

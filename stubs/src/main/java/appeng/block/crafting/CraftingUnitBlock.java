// Stand-in for AE2's appeng.block.crafting.CraftingUnitBlock: a crafting storage block of a given size.
package appeng.block.crafting;

import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.crafting.CraftingBlockEntity;

public class CraftingUnitBlock extends AEBaseEntityBlock<CraftingBlockEntity> {
    private final long storageBytes;

    public CraftingUnitBlock(long storageBytes) {
        super(Properties.of().strength(2.2f));
        this.storageBytes = storageBytes;
    }

    public long storageBytes() {
        return storageBytes;
    }
}

// Stand-in for AE2's appeng.core.definitions.BlockDefinition: one of AE2's blocks with its item.
package appeng.core.definitions;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class BlockDefinition<T extends Block> implements ItemLike {
    private final T block;
    private final BlockItem item;

    public BlockDefinition(T block, BlockItem item) {
        this.block = block;
        this.item = item;
    }

    public T block() {
        return block;
    }

    @Override
    public Item asItem() {
        return item;
    }
}

// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: a block item's use on a face, asking
// the block which state to place.
package net.minecraft.world.item.context;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext context) {
        super(context);
    }
}

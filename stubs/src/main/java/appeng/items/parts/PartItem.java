// Stand-in for AE2's appeng.items.parts.PartItem: an item that creates its part, and places it on the clicked face of a
// cable bus, or on a new cable bus in the space in front of the clicked face.
package appeng.items.parts;

import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.core.definitions.AEBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class PartItem<T extends IPart> extends Item implements IPartItem<T> {
    private final Factory<T> factory;

    public PartItem(Item.Properties properties, Class<T> partClass, Factory<T> factory) {
        super(properties);
        this.factory = factory;
    }

    @Override
    public T createPart() {
        return factory.create(this);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Direction side = context.getClickedFace();
        BlockPos pos = context.getClickedPos();
        if (!(level.getBlockEntity(pos) instanceof IPartHost clicked) || clicked.getPart(side) != null) {
            pos = pos.relative(side);
            side = side.getOpposite();
            if (level.getBlockState(pos).isAir()) level.setBlock(pos, AEBlocks.CABLE_BUS.block().defaultBlockState(), 3);
        }
        if (!(level.getBlockEntity(pos) instanceof IPartHost host) || host.addPart(this, side, context.getPlayer()) == null) {
            return InteractionResult.FAIL;
        }
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Makes the part for its item. */
    @FunctionalInterface
    public interface Factory<T extends IPart> {
        T create(IPartItem<T> partItem);
    }
}

package git.chexson.chexsonsaeutils.integration.buildinggadgets2;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Supplies the item drops for a block state. */
@FunctionalInterface
public interface BuildingGadgets2StateDrops {
    List<ItemStack> dropsFor(BlockState state);
}

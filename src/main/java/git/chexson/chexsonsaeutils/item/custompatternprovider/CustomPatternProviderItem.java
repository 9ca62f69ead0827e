/*
 * Serves as the placed form of the custom pattern provider block and as an AE2 storage component.
 * The page count stored as a data component on the stack drives both the bytes it reports and the
 * page count given to the placed block entity.
 */
package git.chexson.chexsonsaeutils.item.custompatternprovider;

import appeng.api.implementations.items.IStorageComponent;

import git.chexson.chexsonsaeutils.blockentity.custompatternprovider.CustomPatternProviderBlockEntity;
import git.chexson.chexsonsaeutils.crafting.custompattern.CustomPatternRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 自定义样板供应器的物品形式；作为存储组件按页数提供字节。
 */
public class CustomPatternProviderItem extends BlockItem implements IStorageComponent, CustomPatternExpandableItem {
    private static final int BYTES_PER_PAGE = 1024;

    public CustomPatternProviderItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * {@link IStorageComponent} 接口方法。告诉 AE2 该物品是一个存储组件。
     */
    @Override
    public boolean isStorageComponent(ItemStack stack) {
        return true;
    }

    /**
     * {@link IStorageComponent} 接口方法。返回提供的总字节数（每页 1024，至少一页）。
     */
    @Override
    public int getBytes(ItemStack stack) {
        // A missing component counts as 1, and zero or negative values are raised to 1. For
        // example, 3 pages give 3 × 1024 = 3072 bytes.
        int pages = Math.max(1, stack.getOrDefault(CustomPatternRegistration.CUSTOM_PATTERN_PAGES.get(), 1));
        return pages * BYTES_PER_PAGE;
    }

    @Override
    protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
        // Passes the stored value to the block entity as is, defaulting to 1 when absent.
        int pages = stack.getOrDefault(CustomPatternRegistration.CUSTOM_PATTERN_PAGES.get(), 1);
        // Pages are set only when the block at pos is this mod's provider block entity.
        if (level.getBlockEntity(pos) instanceof CustomPatternProviderBlockEntity blockEntity) {
            blockEntity.setPages(pages);
        }
        // The superclass still applies its usual block-entity data from the stack, and its result
        // is returned.
        return super.updateCustomBlockEntityTag(pos, level, player, stack, state);
    }
}

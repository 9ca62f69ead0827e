/*
 * Item form of the custom pattern provider part, which also acts as a storage component whose byte
 * size grows with a page count stored on the stack. The constructor gives AE2's PartItem the part
 * class and its constructor, so placing this item builds a CustomPatternProviderPart.
 */
package git.chexson.chexsonsaeutils.parts.custompatternprovider;

import appeng.api.implementations.items.IStorageComponent;
import appeng.items.parts.PartItem;

import git.chexson.chexsonsaeutils.crafting.custompattern.CustomPatternRegistration;
import git.chexson.chexsonsaeutils.item.custompatternprovider.CustomPatternExpandableItem;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CustomPatternProviderPartItem extends PartItem<CustomPatternProviderPart> implements IStorageComponent, CustomPatternExpandableItem {
    private static final int BYTES_PER_PAGE = 1024;

    public CustomPatternProviderPartItem(Item.Properties properties) {
        super(properties, CustomPatternProviderPart.class, CustomPatternProviderPart::new);
    }

    @Override
    public boolean isStorageComponent(ItemStack stack) {
        return true;
    }

    @Override
    public int getBytes(ItemStack stack) {
        // A missing page component counts as 1, and the max clamps zero or negative values up to
        // 1. For example, 3 pages give 3072 bytes, and 0 pages give 1024.
        int pages = Math.max(1, stack.getOrDefault(CustomPatternRegistration.CUSTOM_PATTERN_PAGES.get(), 1));
        return pages * BYTES_PER_PAGE;
    }
}

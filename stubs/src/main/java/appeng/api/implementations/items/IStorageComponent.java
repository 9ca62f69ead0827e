// Stand-in for AE2's appeng.api.implementations.items.IStorageComponent: an item that gives storage bytes.
package appeng.api.implementations.items;

import net.minecraft.world.item.ItemStack;

public interface IStorageComponent {
    int getBytes(ItemStack stack);

    boolean isStorageComponent(ItemStack stack);
}

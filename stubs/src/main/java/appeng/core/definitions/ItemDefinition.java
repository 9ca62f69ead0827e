// Stand-in for AE2's appeng.core.definitions.ItemDefinition: one of AE2's items.
package appeng.core.definitions;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ItemDefinition<T extends Item> implements ItemLike {
    private final T item;

    public ItemDefinition(T item) {
        this.item = item;
    }

    @Override
    public T asItem() {
        return item;
    }
}

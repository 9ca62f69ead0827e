// Stand-in for AE2's appeng.core.definitions.ItemDefinition: one of AE2's items with its id.
package appeng.core.definitions;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ItemDefinition<T extends Item> implements ItemLike {
    private final ResourceLocation id;
    private final T item;

    public ItemDefinition(ResourceLocation id, T item) {
        this.id = id;
        this.item = item;
    }

    @Override
    public T asItem() {
        return item;
    }
}

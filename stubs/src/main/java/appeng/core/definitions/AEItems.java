// Stand-in for AE2's appeng.core.definitions.AEItems: AE2's items this mod names (its upgrade cards), registered when
// AE2 loads.
package appeng.core.definitions;

import appeng.core.AppEng;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class AEItems {
    public static final ItemDefinition<Item> CRAFTING_CARD = card("crafting_card");
    public static final ItemDefinition<Item> FUZZY_CARD = card("fuzzy_card");
    public static final ItemDefinition<Item> REDSTONE_CARD = card("redstone_card");
    public static final ItemDefinition<Item> SPEED_CARD = card("speed_card");
    public static final ItemDefinition<Item> CAPACITY_CARD = card("capacity_card");

    private AEItems() {}

    private static ItemDefinition<Item> card(String name) {
        var id = AppEng.makeId(name);
        return new ItemDefinition<>(id, Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties())));
    }
}

// Stand-in for AE2's appeng.core.definitions.AEItems: AE2's items other mods name by id, registered when AE2 loads.
package appeng.core.definitions;

import appeng.core.AppEng;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class AEItems {
    /** The item of encoded processing patterns. */
    public static final Item PROCESSING_PATTERN = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("processing_pattern"), new Item(new Item.Properties()));

    private AEItems() {}
}

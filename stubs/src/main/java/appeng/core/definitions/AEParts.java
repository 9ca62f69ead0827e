// Stand-in for AE2's appeng.core.definitions.AEParts: AE2's part items this mod's code and tests place, registered
// when AE2 loads.
package appeng.core.definitions;

import appeng.core.AppEng;
import appeng.items.parts.PartItem;
import appeng.parts.reporting.CraftingTerminalPart;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class AEParts {
    public static final PartItem<CraftingTerminalPart> CRAFTING_TERMINAL = Registry.register(BuiltInRegistries.ITEM,
            AppEng.makeId("crafting_terminal"),
            new PartItem<>(new Item.Properties(), CraftingTerminalPart.class, CraftingTerminalPart::new));

    private AEParts() {}
}

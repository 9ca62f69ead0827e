// Stand-in for Applied Flux's content: its induction card (appflux:induction_card), registered when appflux loads.
// This mod tells the card by its registry id only, so the stand-in's package just names the mod.
package appflux;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AppFlux {
    public static final Item INDUCTION_CARD = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("appflux", "induction_card"), new Item(new Item.Properties()));

    private AppFlux() {}
}

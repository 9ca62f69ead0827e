// Stand-in for ExtendedAE's extended pattern provider, as a block and as a part: their items, registered under
// extendedae: when ExtendedAE loads. Nothing places them here; they only exist to be held and handed over.
package com.glodblock.github.extendedae.common;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ExPatternProviderItems {
    public static final Item EX_PATTERN_PROVIDER = register("ex_pattern_provider");
    public static final Item EX_PATTERN_PROVIDER_PART = register("ex_pattern_provider_part");

    private ExPatternProviderItems() {}

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("extendedae", name), new Item(new Item.Properties()));
    }
}

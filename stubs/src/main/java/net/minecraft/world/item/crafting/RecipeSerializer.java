// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeSerializer: a recipe's data and network codecs.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface RecipeSerializer<T extends Recipe<?>> {
    /**
     * Only smelting and shapeless crafting get serializers here; the game registers one for every
     * vanilla recipe kind.
     */
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = Registry.register(BuiltInRegistries.RECIPE_SERIALIZER,
            ResourceLocation.withDefaultNamespace("smelting"), new AbstractCookingRecipe.Serializer<>(SmeltingRecipe::new));
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = Registry.register(BuiltInRegistries.RECIPE_SERIALIZER,
            ResourceLocation.withDefaultNamespace("crafting_shapeless"), new ShapelessRecipe.Serializer());

    MapCodec<T> codec();

    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();
}

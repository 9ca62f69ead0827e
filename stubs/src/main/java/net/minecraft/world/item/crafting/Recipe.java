// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe: a recipe, and the data codec that picks its
// serializer by the "type" field.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    Codec<Recipe<?>> CODEC = Codec.of(new Codec.Encode<>() {
        @Override
        public <O> DataResult<O> encode(DynamicOps<O> ops, Recipe<?> recipe) {
            return encodeWith(ops, recipe, recipe.getSerializer());
        }
    }, new Codec.Decode<>() {
        @Override
        public <O> DataResult<Recipe<?>> decode(DynamicOps<O> ops, O input) {
            return ops.getMap(input).flatMap(map -> {
                O type = map.get("type");
                ResourceLocation id = type == null ? null : ops.getStringValue(type).result().map(ResourceLocation::tryParse).orElse(null);
                RecipeSerializer<?> serializer = id == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(id);
                // Any unknown or unparseable type gives this one message in this stub; the game's
                // registry dispatch words its errors otherwise and reports a malformed id as a
                // parse error.
                if (serializer == null) return DataResult.error(() -> "Unknown recipe serializer " + type);
                return serializer.codec().decode(ops, map).map(recipe -> (Recipe<?>) recipe);
            });
        }
    });

    @SuppressWarnings("unchecked")
    private static <O, R extends Recipe<?>> DataResult<O> encodeWith(DynamicOps<O> ops, Recipe<?> recipe, RecipeSerializer<R> serializer) {
        Map<String, O> prefix = new LinkedHashMap<>();
        prefix.put("type", ops.createString(BuiltInRegistries.RECIPE_SERIALIZER.getKey(serializer).toString()));
        return serializer.codec().encode((R) recipe, ops, prefix).map(ops::createMap);
    }

    boolean matches(T input, Level level);

    ItemStack assemble(T input, HolderLookup.Provider registries);

    boolean canCraftInDimensions(int width, int height);

    ItemStack getResultItem(HolderLookup.Provider registries);

    default NonNullList<Ingredient> getIngredients() {
        return NonNullList.create();
    }

    default boolean isSpecial() {
        return false;
    }

    /** The workstation the recipe book shows for this recipe. */
    default ItemStack getToastSymbol() {
        return new ItemStack(Items.CRAFTING_TABLE);
    }

    RecipeSerializer<?> getSerializer();

    RecipeType<?> getType();
}

// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe: a crafting recipe whose ingredients may
// lie anywhere in the grid; data fields "ingredients" and "result".
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, NonNullList<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    /** Every ingredient matches a stack of its own, and no stack is left over. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) if (!input.getItem(i).isEmpty()) stacks.add(input.getItem(i));
        for (Ingredient ingredient : ingredients) {
            int found = -1;
            // Each ingredient takes the first stack it accepts, so ingredients "A or B" then "A"
            // against stacks A, B fail: the first takes A and the second finds only B. The game
            // searches for any full pairing and would match.
            for (int i = 0; i < stacks.size() && found < 0; i++) if (ingredient.test(stacks.get(i))) found = i;
            if (found < 0) return false;
            stacks.remove(found);
        }
        return stacks.isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= ingredients.size();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    public static final class Serializer implements RecipeSerializer<ShapelessRecipe> {
        /**
         * The game's codec also reads "group" and "category" and rejects an empty or over-long
         * ingredient list; this one does neither.
         */
        private static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result),
                Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(recipe -> recipe.ingredients))
                .apply(instance, (result, ingredients) -> new ShapelessRecipe(result, list(ingredients))));
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = StreamCodec.of((buf, recipe) -> {
            ItemStack.STREAM_CODEC.encode(buf, recipe.result);
            buf.writeVarInt(recipe.ingredients.size());
            recipe.ingredients.forEach(ingredient -> Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient));
        }, buf -> {
            ItemStack result = ItemStack.STREAM_CODEC.decode(buf);
            List<Ingredient> ingredients = new ArrayList<>();
            for (int i = buf.readVarInt(); i > 0; i--) ingredients.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
            return new ShapelessRecipe(result, list(ingredients));
        });

        private static NonNullList<Ingredient> list(List<Ingredient> ingredients) {
            NonNullList<Ingredient> list = NonNullList.create();
            list.addAll(ingredients);
            return list;
        }

        @Override
        public MapCodec<ShapelessRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}

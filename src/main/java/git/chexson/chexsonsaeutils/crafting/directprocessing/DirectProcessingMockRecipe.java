/*
 * Describes a recipe from a machine id, one ingredient and one result, read from data packs
 * through CODEC and synced to clients through STREAM_CODEC. createSerializer and createType build
 * the objects that DirectProcessingRecipeRegistration holds, and getSerializer and getType return
 * those holders' values. It reports its single ingredient through getIngredients and its result
 * through getResultItem, which is what GenericRecipeShapeReader reads for recipes that are not
 * pack recipes.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * A stand-in machine recipe for packs: one ingredient into one result, shown as belonging to the named machine item,
 * so that generic discovery finds it for that machine as it finds a mod machine's own recipes.
 */
public record DirectProcessingMockRecipe(ResourceLocation machine, Ingredient ingredient, ItemStack result)
        implements Recipe<RecipeInput> {
    public static final ResourceLocation TYPE_ID = ResourceLocation.parse("chexsonsaeutils:direct_processing_mock");
    /**
     * All three JSON fields, "machine", "ingredient" and "result", are required; a pack recipe
     * missing any of them fails to decode.
     */
    public static final MapCodec<DirectProcessingMockRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("machine").forGetter(DirectProcessingMockRecipe::machine),
            Ingredient.CODEC.fieldOf("ingredient").forGetter(DirectProcessingMockRecipe::ingredient),
            ItemStack.CODEC.fieldOf("result").forGetter(DirectProcessingMockRecipe::result))
            .apply(instance, DirectProcessingMockRecipe::new));
    /**
     * Fields go over the network in the order machine, ingredient, result; both ends read and
     * write them in this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DirectProcessingMockRecipe> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC, DirectProcessingMockRecipe::machine,
            Ingredient.CONTENTS_STREAM_CODEC, DirectProcessingMockRecipe::ingredient,
            ItemStack.STREAM_CODEC, DirectProcessingMockRecipe::result,
            DirectProcessingMockRecipe::new);

    public DirectProcessingMockRecipe {
        // Copies the result so later changes to the caller's stack do not reach the recipe;
        // result() and getResultItem still hand out this stored copy itself.
        result = result.copy();
    }

    static RecipeType<DirectProcessingMockRecipe> createType() {
        // The recipe type is named by TYPE_ID.
        return RecipeType.simple(TYPE_ID);
    }

    static RecipeSerializer<DirectProcessingMockRecipe> createSerializer() {
        return new RecipeSerializer<>() {
            @Override
            public MapCodec<DirectProcessingMockRecipe> codec() {
                return CODEC;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, DirectProcessingMockRecipe> streamCodec() {
                return STREAM_CODEC;
            }
        };
    }

    @Override
    public boolean matches(RecipeInput input, Level level) {
        // Only a one-slot input can match: a one-slot input holding an item the ingredient accepts
        // matches, while two slots fail even when one holds that item.
        return input.size() == 1 && ingredient.test(input.getItem(0));
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        // A fresh copy on each call, so the caller may change the crafted stack without touching
        // the stored result.
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid with at least one cell fits; a zero width or height gives a product of zero and
        // fails.
        return width * height >= 1;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        ingredients.add(ingredient);
        return ingredients;
    }

    @Override
    public ItemStack getToastSymbol() {
        // Builds a new stack of the item registered under the machine id on each call.
        return new ItemStack(BuiltInRegistries.ITEM.get(machine));
    }

    @Override
    public boolean isSpecial() {
        // Marked special, so the game does not place it in the recipe book.
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Reads the registered holder; the serializer has to be registered before this is called.
        return DirectProcessingRecipeRegistration.DIRECT_PROCESSING_MOCK_RECIPE_SERIALIZER.get();
    }

    @Override
    public RecipeType<?> getType() {
        return DirectProcessingRecipeRegistration.DIRECT_PROCESSING_MOCK_RECIPE_TYPE.get();
    }
}

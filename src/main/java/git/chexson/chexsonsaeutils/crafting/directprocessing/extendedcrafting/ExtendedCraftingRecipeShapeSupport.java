/*
 * Reads compressor recipes into a shape with a single input slot. Every item that the first
 * ingredient accepts becomes an option consuming the recipe's input count, which is read by
 * reflection. The recipe's result item becomes the one output. Any recipe that cannot be read that
 * way yields null instead of a shape.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing.extendedcrafting;

import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingExternalRecipeShapeRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingStackConverterRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.RecipeShape;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * Reads compressor recipes, whose one ingredient is consumed many times over (its input count, read by reflection);
 * the generic reading would see a single item.
 */
public final class ExtendedCraftingRecipeShapeSupport implements DirectProcessingExternalRecipeShapeRegistry.ExternalRecipeShapeSupport {
    private final DirectProcessingStackConverterRegistry stackConverters;

    public ExtendedCraftingRecipeShapeSupport(DirectProcessingStackConverterRegistry stackConverters) {
        this.stackConverters = stackConverters;
    }

    @Override
    @Nullable
    public RecipeShape read(Recipe<?> recipe, HolderLookup.Provider registries) {
        // Recipes of other types, and compressor recipes with no ingredients, are not read here.
        if (!ExtendedCraftingDirectProcessingSupport.COMPRESSOR_RECIPE_TYPE_ID.equals(BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType()))
                || recipe.getIngredients().isEmpty()) {
            return null;
        }
        int inputCount;
        try {
            // An absent method, a failing call or a non-numeric result all return null. A long
            // count is truncated to an int.
            inputCount = ((Number) recipe.getClass().getMethod("getInputCount").invoke(recipe)).intValue();
        } catch (ReflectiveOperationException | ClassCastException unreadable) {
            return null;
        }
        // The output is converted before the check below, and it can be null when no converter
        // handles it.
        GenericStack output = stackConverters.toGenericStack(recipe.getResultItem(registries));
        // Only the first ingredient is read, because the compressor consumes that one ingredient.
        Ingredient input = recipe.getIngredients().getFirst();
        // Each item is converted at count 1 and then given the input count; distinct drops
        // duplicates. For example, an ingredient matching items A and B with count 10000 gives
        // options A×10000 and B×10000, which yields two signatures.
        List<GenericStack> options = Arrays.stream(input.getItems())
                .map(stack -> stackConverters.toGenericStack(stack.copyWithCount(1)))
                .filter(Objects::nonNull)
                .map(stack -> new GenericStack(stack.what(), inputCount))
                .distinct()
                .toList();
        // A non-positive count, an unconvertible output or an ingredient with no convertible items
        // means the recipe is not read.
        if (inputCount <= 0 || output == null || options.isEmpty()) {
            return null;
        }
        return new RecipeShape(List.of(options), List.of(output));
    }
}

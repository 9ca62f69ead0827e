/*
 * Turns a Mekanism item-to-item or item-to-chemical recipe into a RecipeShape with one input slot
 * and one output, or null when it cannot. read chooses by recipe type and passes both kinds to
 * shape, which converts through the registry given at construction.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing.mekanism;

import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingExternalRecipeShapeRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingStackConverterRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.RecipeShape;

import java.util.List;
import java.util.Objects;

import mekanism.api.recipes.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.crafting.Recipe;

import org.jetbrains.annotations.Nullable;

/**
 * Reads Mekanism's single-input recipes: the sized item input, and the first output definition, item or chemical,
 * through the stack converters.
 */
public final class MekanismRecipeShapeSupport implements DirectProcessingExternalRecipeShapeRegistry.ExternalRecipeShapeSupport {
    private final DirectProcessingStackConverterRegistry stackConverters;

    public MekanismRecipeShapeSupport(DirectProcessingStackConverterRegistry stackConverters) {
        this.stackConverters = stackConverters;
    }

    @Override
    @Nullable
    public RecipeShape read(Recipe<?> recipe, HolderLookup.Provider registries) {
        // The item-output type is tested first; any recipe of neither type gives null.
        if (recipe instanceof ItemStackToItemStackRecipe items) {
            return shape(items.getInput(), items.getOutputDefinition());
        }
        if (recipe instanceof ItemStackToChemicalRecipe chemicals) {
            return shape(chemicals.getInput(), chemicals.getOutputDefinition());
        }
        return null;
    }

    @Nullable
    private RecipeShape shape(ItemStackIngredient input, List<?> outputs) {
        // Representations the converters reject become null and are dropped, and equal converted
        // stacks collapse to one option.
        List<GenericStack> options = input.getRepresentations().stream()
                .map(stackConverters::toGenericStack).filter(Objects::nonNull).distinct().toList();
        // Only the first output definition counts; an empty list or a rejected first entry leaves
        // no output.
        GenericStack output = outputs.isEmpty() ? null : stackConverters.toGenericStack(outputs.getFirst());
        // All options sit in a single slot as alternatives, e.g. two representations where neither
        // converts give no options and so no shape.
        return options.isEmpty() || output == null ? null : new RecipeShape(List.of(options), List.of(output));
    }
}

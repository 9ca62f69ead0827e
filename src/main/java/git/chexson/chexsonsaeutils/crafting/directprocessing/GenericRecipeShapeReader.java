/*
 * Turns a recipe into a RecipeShape, meaning a list of input slots, each a list of alternative
 * stacks, plus a list of output stacks. Pack recipes give one slot per sized item or fluid
 * ingredient, carrying that ingredient's count or amount; other recipes give a slot of amount one
 * for each non-empty ingredient, and a single output from the result item. Outputs pass through
 * the stack converter registry, which drops empty stacks. A shape is returned only when it has at
 * least one slot, every slot has an option, and at least one output converted.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a recipe's shape: first through the supports of loaded mods, then pack recipes by their own fields, then any
 * recipe through what every recipe exposes (its ingredients, one item each, and its result).
 */
public final class GenericRecipeShapeReader {
    private final DirectProcessingStackConverterRegistry stackConverters;
    private final DirectProcessingExternalRecipeShapeRegistry externalShapes;

    public GenericRecipeShapeReader(DirectProcessingStackConverterRegistry stackConverters,
            DirectProcessingExternalRecipeShapeRegistry externalShapes) {
        this.stackConverters = stackConverters;
        this.externalShapes = externalShapes;
    }

    /**
     * Null when the recipe has no readable input or output.
     */
    @Nullable
    public RecipeShape read(Recipe<?> recipe, HolderLookup.Provider registries) {
        // A shape read by an external support is returned as it is, without the checks applied
        // below.
        RecipeShape external = externalShapes.read(recipe, registries);
        if (external != null) {
            return external;
        }
        List<List<GenericStack>> inputs = new ArrayList<>();
        List<GenericStack> outputs = new ArrayList<>();
        if (recipe instanceof DirectProcessingPackRecipe pack) {
            for (SizedIngredient input : pack.itemInputs()) {
                // The slot's count goes to every option: an ingredient of count 4 accepting two
                // items gives two options of amount 4 each.
                inputs.add(itemOptions(input.ingredient(), input.count()));
            }
            for (SizedFluidIngredient input : pack.fluidInputs()) {
                inputs.add(fluidOptions(input.ingredient().getStacks(), input.amount()));
            }
            pack.itemOutputs().forEach(stack -> addConverted(outputs, stack));
            pack.fluidOutputs().forEach(stack -> addConverted(outputs, stack));
        } else {
            for (Ingredient ingredient : recipe.getIngredients()) {
                // Empty ingredients are the blank cells of shaped recipes.
                if (!ingredient.isEmpty()) {
                    inputs.add(itemOptions(ingredient, 1));
                }
            }
            // Only the result item is read here, so this path yields at most one output.
            addConverted(outputs, recipe.getResultItem(registries));
        }
        // A slot without options could never be filled, so the whole recipe is rejected; for
        // example an ingredient whose items all give no key yields an empty slot and a null shape.
        if (inputs.isEmpty() || inputs.stream().anyMatch(List::isEmpty) || outputs.isEmpty()) {
            return null;
        }
        return new RecipeShape(inputs, outputs);
    }

    private void addConverted(List<GenericStack> outputs, Object stack) {
        // Stacks that are empty or of a kind no converter knows come back null and are skipped.
        GenericStack converted = stackConverters.toGenericStack(stack);
        if (converted != null) {
            outputs.add(converted);
        }
    }

    // One option per distinct item, each with the slot's count.
    private static List<GenericStack> itemOptions(Ingredient ingredient, long count) {
        // A LinkedHashMap keeps the ingredient's item order, and putIfAbsent keeps the first of
        // any repeated item.
        Map<AEItemKey, GenericStack> options = new LinkedHashMap<>();
        for (ItemStack stack : ingredient.getItems()) {
            AEItemKey key = AEItemKey.of(stack);
            if (key != null) {
                options.putIfAbsent(key, new GenericStack(key, count));
            }
        }
        return List.copyOf(options.values());
    }

    private static List<GenericStack> fluidOptions(FluidStack[] stacks, long amount) {
        // Keyed by fluid, so several stacks of the same fluid yield one option, built from the
        // first of those stacks.
        Map<Fluid, GenericStack> options = new LinkedHashMap<>();
        for (FluidStack stack : stacks) {
            if (!stack.isEmpty()) {
                options.putIfAbsent(stack.getFluid(), new GenericStack(AEFluidKey.of(stack), amount));
            }
        }
        return List.copyOf(options.values());
    }
}

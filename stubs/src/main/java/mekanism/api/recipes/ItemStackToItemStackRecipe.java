// Stand-in for Mekanism's mekanism.api.recipes.ItemStackToItemStackRecipe: one sized item input, item outputs.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * Only the two getters are declared here; Mekanism's class also tests inputs and computes outputs.
 */
public abstract class ItemStackToItemStackRecipe implements Recipe<RecipeInput> {
    public abstract ItemStackIngredient getInput();

    public abstract List<ItemStack> getOutputDefinition();
}

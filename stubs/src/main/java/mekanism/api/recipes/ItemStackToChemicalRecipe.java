// Stand-in for Mekanism's mekanism.api.recipes.ItemStackToChemicalRecipe: one sized item input, chemical outputs.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * Only the two getters are declared here; Mekanism's class also tests inputs and computes outputs.
 */
public abstract class ItemStackToChemicalRecipe implements Recipe<RecipeInput> {
    public abstract ItemStackIngredient getInput();

    public abstract List<ChemicalStack> getOutputDefinition();
}

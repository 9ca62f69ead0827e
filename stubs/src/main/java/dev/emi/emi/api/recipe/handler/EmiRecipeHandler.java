// Stand-in for EMI's dev.emi.emi.api.recipe.handler.EmiRecipeHandler: moves a recipe into a menu.
package dev.emi.emi.api.recipe.handler;

import dev.emi.emi.api.recipe.EmiRecipe;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface EmiRecipeHandler<T extends AbstractContainerMenu> {
    boolean supportsRecipe(EmiRecipe recipe);

    boolean craft(EmiRecipe recipe, EmiCraftContext<T> context);
}

// Stand-in for EMI's dev.emi.emi.api.recipe.EmiRecipe: a recipe EMI shows, and the game recipe behind it.
package dev.emi.emi.api.recipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.jetbrains.annotations.Nullable;

public interface EmiRecipe {
    ResourceLocation getId();

    @Nullable
    RecipeHolder<?> getBackingRecipe();
}

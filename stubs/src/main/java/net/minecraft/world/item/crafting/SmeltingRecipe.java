// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe: a furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Ingredient ingredient, ItemStack result, int cookingTime) {
        // The game's constructor also takes a group, a category and experience.
        super(RecipeType.SMELTING, ingredient, result, cookingTime);
    }

    @Override
    public ItemStack getToastSymbol() {
        return new ItemStack(Items.FURNACE);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SMELTING_RECIPE;
    }
}

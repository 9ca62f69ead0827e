// Stand-in for Mekanism's mekanism.api.recipes.ingredients.ItemStackIngredient: the sized item stacks an input takes.
package mekanism.api.recipes.ingredients;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface ItemStackIngredient {
    /** One stack, with its count, for each item the input accepts. */
    List<ItemStack> getRepresentations();
}

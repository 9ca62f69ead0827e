// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.SizedFluidIngredientComponent: the nested_sized_fluid_ingredient component.
package dev.latvian.mods.kubejs.recipe.component;

import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public final class SizedFluidIngredientComponent {
    public static final RecipeComponentType<SizedFluidIngredient> NESTED = new RecipeComponentType<>("nested_sized_fluid_ingredient");

    private SizedFluidIngredientComponent() {}
}

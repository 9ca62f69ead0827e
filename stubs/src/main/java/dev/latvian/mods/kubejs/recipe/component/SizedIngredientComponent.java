// Stand-in for KubeJS's dev.latvian.mods.kubejs.recipe.component.SizedIngredientComponent: the sized_ingredient component.
package dev.latvian.mods.kubejs.recipe.component;

import net.neoforged.neoforge.common.crafting.SizedIngredient;

public final class SizedIngredientComponent {
    public static final RecipeComponentType<SizedIngredient> SIZED_INGREDIENT = new RecipeComponentType<>("sized_ingredient");

    private SizedIngredientComponent() {}
}

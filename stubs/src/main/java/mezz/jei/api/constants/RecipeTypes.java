// Stand-in for JEI's mezz.jei.api.constants.RecipeTypes: JEI's categories of the game's own recipes.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Only crafting here; JEI's class also has smelting and more.
 */
public final class RecipeTypes {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING =
            new RecipeType<>(ResourceLocation.withDefaultNamespace("crafting"), (Class) RecipeHolder.class);

    private RecipeTypes() {}
}

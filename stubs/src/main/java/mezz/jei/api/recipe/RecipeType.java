// Stand-in for JEI's mezz.jei.api.recipe.RecipeType: a category of recipes JEI shows, by id and recipe class.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;

public record RecipeType<T>(ResourceLocation getUid, Class<? extends T> getRecipeClass) {
}

// Stand-in for JEI's mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper: helps transfer handlers read a recipe's
// slots and report errors.
package mezz.jei.api.recipe.transfer;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage);

    /** The ingredient of each crafting grid slot the recipe fills, by slot index. */
    Map<Integer, Ingredient> getGuiSlotIndexToIngredientMap(RecipeHolder<CraftingRecipe> recipe);
}

// Stand-in for AE2's appeng.integration.modules.itemlists.CraftingHelper: moves a crafting recipe from a recipe
// viewer into a crafting terminal's grid, which the terminal's menu fills on the server.
package appeng.integration.modules.itemlists;

import appeng.menu.me.items.CraftingTermMenu;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

public final class CraftingHelper {
    private CraftingHelper() {}

    public static void performTransfer(CraftingTermMenu menu, ResourceLocation recipeId, Recipe<?> recipe, boolean craftMissing) {
        menu.fillCraftingGridFromRecipe(recipeId);
    }
}

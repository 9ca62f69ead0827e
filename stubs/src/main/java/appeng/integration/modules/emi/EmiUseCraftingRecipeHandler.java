// Stand-in for AE2's appeng.integration.modules.emi.EmiUseCraftingRecipeHandler: EMI's recipe handler of a crafting
// terminal's menu, which moves crafting recipes into its grid.
package appeng.integration.modules.emi;

import appeng.integration.modules.itemlists.CraftingHelper;
import appeng.menu.me.items.CraftingTermMenu;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;

import net.minecraft.world.item.crafting.CraftingRecipe;

public class EmiUseCraftingRecipeHandler<T extends CraftingTermMenu> implements EmiRecipeHandler<T> {
    private final Class<T> menuClass;

    public EmiUseCraftingRecipeHandler(Class<T> menuClass) {
        this.menuClass = menuClass;
    }

    @Override
    public boolean supportsRecipe(EmiRecipe recipe) {
        return recipe.getBackingRecipe() != null && recipe.getBackingRecipe().value() instanceof CraftingRecipe;
    }

    @Override
    public boolean craft(EmiRecipe recipe, EmiCraftContext<T> context) {
        if (!supportsRecipe(recipe) || !menuClass.isInstance(context.getScreenHandler())) return false;
        CraftingHelper.performTransfer(context.getScreenHandler(), recipe.getId(), recipe.getBackingRecipe().value(), false);
        return true;
    }
}

/*
 * JEI transfer handler that moves vanilla crafting recipes into the BigInt crafting terminal. JEI
 * picks the handler by its container class, menu type and recipe type. transferRecipe rejects
 * oversized recipes, then asks the menu which ingredient slots it cannot fill to decide on an
 * error. On a real transfer it hands the work to AE2's CraftingHelper.
 */
package git.chexson.chexsonsaeutils.client.integration.jei;

import appeng.integration.modules.itemlists.CraftingHelper;

import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;

import java.util.Optional;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class BigIntTerminalRecipeTransfer
        implements IRecipeTransferHandler<BigIntCraftingTerminalMenu, RecipeHolder<CraftingRecipe>> {
    private final IRecipeTransferHandlerHelper helper;

    public BigIntTerminalRecipeTransfer(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<BigIntCraftingTerminalMenu> getContainerClass() {
        return BigIntCraftingTerminalMenu.class;
    }

    @Override
    public Optional<MenuType<BigIntCraftingTerminalMenu>> getMenuType() {
        return Optional.of(BigIntCraftingTerminalMenu.TYPE);
    }

    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public IRecipeTransferError transferRecipe(BigIntCraftingTerminalMenu menu,
            RecipeHolder<CraftingRecipe> recipe, IRecipeSlotsView slots, Player player,
            boolean maxTransfer, boolean doTransfer) {
        // Recipes needing more than a 3x3 grid are rejected with AE2's too-large message, both in
        // preview and on transfer.
        if (!recipe.value().canCraftInDimensions(3, 3)) {
            return helper.createUserErrorWithTooltip(Component.translatable("gui.ae2.RecipeTooLarge"));
        }
        var ingredients = helper.getGuiSlotIndexToIngredientMap(recipe);
        var missing = menu.findMissingIngredients(ingredients);
        // In the preview pass only, this errors when every ingredient slot is missing. For
        // example, 4 slots with 4 missing errors, but 3 missing does not. The isEmpty check stops
        // an empty ingredient map from erroring through 0 == 0.
        if (!doTransfer && missing.missingSlots().size() == ingredients.size() && !ingredients.isEmpty()) {
            return helper.createUserErrorWithTooltip(Component.translatable("gui.ae2.NoItems"));
        }
        if (doTransfer) {
            // Whether Control is held is passed to performTransfer as its flag.
            CraftingHelper.performTransfer(menu, recipe.id(), recipe.value(),
                    AbstractContainerScreen.hasControlDown());
        }
        // Null tells JEI the transfer is allowed with no error shown.
        return null;
    }
}

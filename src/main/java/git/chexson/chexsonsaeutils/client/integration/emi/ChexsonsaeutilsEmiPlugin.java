/*
 * Registers AE2's EMI crafting-recipe handler for the BigInt crafting terminal menu type, so EMI
 * recipe transfers can fill that menu's crafting grid.
 */
package git.chexson.chexsonsaeutils.client.integration.emi;

import appeng.integration.modules.emi.EmiUseCraftingRecipeHandler;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;

import git.chexson.chexsonsaeutils.menu.terminal.BigIntCraftingTerminalMenu;

@EmiEntrypoint
public final class ChexsonsaeutilsEmiPlugin implements EmiPlugin {
    @Override
    public void register(EmiRegistry registry) {
        registry.addRecipeHandler(BigIntCraftingTerminalMenu.TYPE, new EmiUseCraftingRecipeHandler(
                BigIntCraftingTerminalMenu.class));
    }
}

/*
 * Registers a JEI plugin under the mod's namespace. Its only hookup is a recipe transfer handler
 * for crafting recipes, built from JEI's transfer helper.
 */
package git.chexson.chexsonsaeutils.client.integration.jei;

import git.chexson.chexsonsaeutils.modid.ModIds;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.resources.ResourceLocation;

/** JEI's entry into the mod: crafting recipes move from JEI into the BigInt crafting terminal's grid. */
@JeiPlugin
public final class ChexsonsaeutilsJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.fromNamespaceAndPath(ModIds.MODID, "jei");
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // The handler is tied to RecipeTypes.CRAFTING alone, so JEI offers this transfer only for
        // crafting-table recipes.
        registration.addRecipeTransferHandler(new BigIntTerminalRecipeTransfer(registration.getTransferHelper()),
                RecipeTypes.CRAFTING);
    }
}

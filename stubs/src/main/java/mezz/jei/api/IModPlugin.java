// Stand-in for JEI's mezz.jei.api.IModPlugin: a plugin JEI calls to register what it adds.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
    }
}

/*
 * Maps a machine identity to recipe-type candidates only for the Extended Crafting compressor
 * block, and only while the extendedcrafting mod is loaded; every other case yields an empty list.
 * Each resolved recipe type becomes one explicit-adapter candidate with the default tick count.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing.extendedcrafting;

import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineAdapterRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineIdentity;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeCandidateSource;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeIndexBuilder;
import git.chexson.chexsonsaeutils.crafting.directprocessing.RecipeTypeCandidate;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.fml.ModList;

/**
 * Resolves extended crafting machine identities to their recipe types.
 */
public final class ExtendedCraftingMachineRecipeTypeAdapter implements MachineAdapterRegistry.MachineRecipeAdapter {
    @Override
    public List<RecipeTypeCandidate> resolveCandidates(MachineIdentity identity) {
        // The mod check runs before anything touches the support class, and a null identity ends
        // here too.
        if (ModList.get() == null || !ModList.get().isLoaded("extendedcrafting") || identity == null) {
            return List.of();
        }

        ResourceLocation machineItemId = identity.machineItemId();
        if (machineItemId == null || !machineItemId.equals(ExtendedCraftingDirectProcessingSupport.COMPRESSOR_BLOCK_ID)) {
            return List.of();
        }

        List<RecipeType<?>> resolved = ExtendedCraftingDirectProcessingSupport.resolveRecipeTypes(machineItemId);
        if (resolved.isEmpty()) {
            return List.of();
        }

        // The first candidate field is left null, and every candidate shares DEFAULT_TICKS.
        return resolved.stream()
                .map(type -> new RecipeTypeCandidate(null, type, MachineRecipeCandidateSource.EXPLICIT_ADAPTER, MachineRecipeIndexBuilder.DEFAULT_TICKS))
                .toList();
    }
}

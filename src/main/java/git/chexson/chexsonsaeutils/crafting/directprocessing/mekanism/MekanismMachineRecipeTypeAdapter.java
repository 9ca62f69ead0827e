/*
 * Maps each Mekanism machine's item id to one recipe type and returns it as an explicit-adapter
 * candidate with 200 ticks. Machines that are not in the map, and types that are not registered,
 * yield no candidate.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing.mekanism;

import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineAdapterRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineIdentity;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeCandidateSource;
import git.chexson.chexsonsaeutils.crafting.directprocessing.RecipeTypeCandidate;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The recipe types of Mekanism's single-input machines, by machine id; each operation takes Mekanism's 200 ticks.
 */
public final class MekanismMachineRecipeTypeAdapter implements MachineAdapterRegistry.MachineRecipeAdapter {
    private static final int TICKS = 200;
    /**
     * The energized smelter runs the vanilla smelting type. The index builder gives its recipes
     * their own cooking time unless that type is imported.
     */
    private static final Map<ResourceLocation, ResourceLocation> TYPES = Map.of(
            ResourceLocation.parse("mekanism:enrichment_chamber"), ResourceLocation.parse("mekanism:enriching"),
            ResourceLocation.parse("mekanism:crusher"), ResourceLocation.parse("mekanism:crushing"),
            ResourceLocation.parse("mekanism:energized_smelter"), ResourceLocation.parse("minecraft:smelting"),
            ResourceLocation.parse("mekanism:chemical_oxidizer"), ResourceLocation.parse("mekanism:oxidizing"));

    @Override
    public List<RecipeTypeCandidate> resolveCandidates(MachineIdentity identity) {
        // A null identity, or a machine missing from the map, leads to an empty result.
        ResourceLocation typeId = identity == null ? null : TYPES.get(identity.machineItemId());
        // The type can be missing from the registry, in which case no candidate is returned.
        RecipeType<?> type = typeId == null ? null : BuiltInRegistries.RECIPE_TYPE.get(typeId);
        // The candidate is marked EXPLICIT_ADAPTER, so an index containing any of its entries
        // reports SUPPORTED_EXPLICIT, unless an import has changed the type's source.
        return type == null ? List.of()
                : List.of(new RecipeTypeCandidate(typeId, type, MachineRecipeCandidateSource.EXPLICIT_ADAPTER, TICKS));
    }
}

/*
 * Describes the policy that decides which machines and recipe types take part in direct
 * processing, which types may be imported, where automatic discovery runs, which extra types
 * machines gain, and how it serializes to JSON.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public interface DirectProcessingPackRules {
    boolean allowsMachine(MachineIdentity machine);

    boolean allowsType(MachineIdentity machine, ResourceLocation type);

    boolean allowsImport(MachineIdentity machine, ResourceLocation type);

    boolean allowsAutomaticDiscovery(MachineIdentity machine);

    List<ResourceLocation> addedTypes(MachineIdentity machine);

    boolean replacesTypes(MachineIdentity machine);

    boolean isCustomMarker(ResourceLocation itemId);

    String toJson();
}

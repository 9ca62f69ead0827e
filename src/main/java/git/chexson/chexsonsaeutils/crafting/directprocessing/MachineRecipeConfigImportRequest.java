package git.chexson.chexsonsaeutils.crafting.directprocessing;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * A request, from JEI on the client, to map recipe types onto a bound machine: the types, the ticks an execution
 * takes, the key types (AE2 key type ids, such as items or fluids) the imported recipes may use, none meaning all,
 * whether the mapping is on, and the recipes themselves as a JSON array of imported signatures, which may be empty
 * to take every recipe of the types the server can read. The io mode is kept with the mapping as the client sent it.
 */
public record MachineRecipeConfigImportRequest(
        ResourceLocation machineItemId,
        @Nullable ResourceLocation machineBlockId,
        List<ResourceLocation> recipeTypeIds,
        int defaultTicks,
        String ioMode,
        List<ResourceLocation> keyTypes,
        boolean enabled,
        String signatureHintsJson
) {
    public MachineRecipeConfigImportRequest {
        Objects.requireNonNull(machineItemId, "machineItemId");
        recipeTypeIds = List.copyOf(recipeTypeIds);
        keyTypes = List.copyOf(keyTypes);
        Objects.requireNonNull(ioMode, "ioMode");
        Objects.requireNonNull(signatureHintsJson, "signatureHintsJson");
    }

    public MachineIdentity machine() {
        return new MachineIdentity(machineItemId, machineBlockId);
    }
}

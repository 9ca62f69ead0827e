// Stand-in for AE2's appeng.api.parts.PartModels: the part models registered for baking.
package appeng.api.parts;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class PartModels {
    private static final Set<ResourceLocation> MODELS = new LinkedHashSet<>();

    private PartModels() {}

    public static synchronized void registerModels(Collection<ResourceLocation> models) {
        MODELS.addAll(models);
    }

    public static synchronized Set<ResourceLocation> getModels() {
        return Set.copyOf(MODELS);
    }
}

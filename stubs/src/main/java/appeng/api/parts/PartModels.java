// Stand-in for AE2's appeng.api.parts.PartModels: registers the part models to bake; nothing is baked or drawn here,
// so they are not kept.
package appeng.api.parts;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public final class PartModels {
    private PartModels() {}

    public static void registerModels(Collection<ResourceLocation> models) {
    }
}

// Stand-in for AE2's appeng.parts.PartModel: a list of model ids.
package appeng.parts;

import appeng.api.parts.IPartModel;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record PartModel(List<ResourceLocation> getModels) implements IPartModel {
    public PartModel(ResourceLocation... models) {
        this(List.of(models));
    }
}

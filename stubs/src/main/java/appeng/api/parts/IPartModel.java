// Stand-in for AE2's appeng.api.parts.IPartModel: the models a part renders with (unused: nothing is rendered).
package appeng.api.parts;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public interface IPartModel {
    default List<ResourceLocation> getModels() {
        return List.of();
    }
}

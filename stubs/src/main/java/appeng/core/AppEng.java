// Stand-in for AE2's appeng.core.AppEng: AE2's mod id.
package appeng.core;

import net.minecraft.resources.ResourceLocation;

public final class AppEng {
    public static final String MOD_ID = "ae2";

    private AppEng() {}

    public static ResourceLocation makeId(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}

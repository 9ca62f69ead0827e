// Stand-in for FML's net.neoforged.fml.loading.LoadingModList: the mod files found before the game loads (when mixin
// configs are read), here the mods the launcher reports as loaded.
package net.neoforged.fml.loading;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.jetbrains.annotations.Nullable;

public final class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    private LoadingModList() {}

    public static LoadingModList get() {
        return INSTANCE;
    }

    public @Nullable ModFileInfo getModFileById(String modId) {
        return ModList.get().isLoaded(modId) ? new ModFileInfo(modId) : null;
    }
}

// Stand-in for NeoForge's net.neoforged.fml.ModList: which mods the launcher loaded.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private volatile Set<String> loaded = Set.of();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public Set<String> getModIds() {
        return loaded;
    }

    /** Called by the launcher with the mods it loads beside the game itself. */
    public void setLoaded(Set<String> modIds) {
        this.loaded = Set.copyOf(new LinkedHashSet<>(modIds));
    }
}

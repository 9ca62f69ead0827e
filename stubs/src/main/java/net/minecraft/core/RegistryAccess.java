// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: the registries of a level or a connection; the stand-in
// has only the built-in ones, which its code finds through BuiltInRegistries.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The game's built-in registries; the stand-in has no data-pack registries. */
    Frozen BUILT_IN = new Frozen();

    final class Frozen implements RegistryAccess {
        private Frozen() {}
    }
}

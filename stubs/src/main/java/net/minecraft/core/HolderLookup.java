// Stand-in for Minecraft's net.minecraft.core.HolderLookup: the registries handed to (de)serialisation.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup {
    interface Provider {
        <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key);
    }
}

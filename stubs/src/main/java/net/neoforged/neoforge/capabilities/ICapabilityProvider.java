// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ICapabilityProvider: answers a capability for an
// object (here a block entity) and a context (such as the side asked from).
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable T getCapability(O object, C context);
}

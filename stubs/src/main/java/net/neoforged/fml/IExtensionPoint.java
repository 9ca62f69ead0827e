// Stand-in for NeoForge's net.neoforged.fml.IExtensionPoint: what a mod may hand the loader through its container.
package net.neoforged.fml;

public interface IExtensionPoint {
}

// Stand-in for FML's net.neoforged.fml.loading.moddiscovery.ModFileInfo: the file a loaded mod came in.
package net.neoforged.fml.loading.moddiscovery;

public record ModFileInfo(String modId) {
}

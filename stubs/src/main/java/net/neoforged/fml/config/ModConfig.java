// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: one config of a mod, its type and file name.
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.fml.ModContainer;

import org.jetbrains.annotations.Nullable;

/**
 * Plain holder of type, spec, container and file name; full path stays null until this package
 * sets it.
 */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private @Nullable Path fullPath;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public ModContainer getContainer() {
        return container;
    }

    public String getFileName() {
        return fileName;
    }

    public @Nullable Path getFullPath() {
        return fullPath;
    }

    void setFullPath(@Nullable Path fullPath) {
        this.fullPath = fullPath;
    }

    public enum Type {
        COMMON, CLIENT, SERVER;

        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}

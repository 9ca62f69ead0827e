// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by name, read
// from "<name>.dat" in its data folder on first use and written back when dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path directory;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path directory, HolderLookup.Provider registries) {
        this.directory = directory;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, ignored -> {
            Path file = directory.resolve(name + ".dat");
            if (!Files.exists(file)) return factory.constructor().get();
            try (var in = new java.io.DataInputStream(Files.newInputStream(file))) {
                // The factory's data fix type is ignored here, while Minecraft upgrades an older
                // file with it before reading.
                return factory.deserializer().apply(NbtIo.read(in).getCompound("data"), registries);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                Files.createDirectories(directory);
                // The tag is written uncompressed here, unlike Minecraft, which gzips saved data
                // files and adds a DataVersion entry.
                try (var out = new java.io.DataOutputStream(Files.newOutputStream(directory.resolve(name + ".dat")))) {
                    NbtIo.write(root, out);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }
}

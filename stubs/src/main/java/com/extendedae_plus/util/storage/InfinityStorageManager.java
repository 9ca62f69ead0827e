// Stand-in for ExtendedAE Plus's storage manager: the contents of every infinity cell, by the cell's UUID.
package com.extendedae_plus.util.storage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class InfinityStorageManager {
    private final Map<UUID, InfinityDataStorage> cells = new ConcurrentHashMap<>();

    public @Nullable InfinityDataStorage getCell(UUID uuid) {
        return cells.get(uuid);
    }

    public InfinityDataStorage getOrCreateCell(UUID uuid) {
        return cells.computeIfAbsent(uuid, ignored -> new InfinityDataStorage());
    }
}

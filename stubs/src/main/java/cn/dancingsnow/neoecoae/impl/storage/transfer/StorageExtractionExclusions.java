// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.impl.storage.transfer.StorageExtractionExclusions: the storages
// NeoECOAE never extracts from (such as its crafting buffers).
package cn.dancingsnow.neoecoae.impl.storage.transfer;

import appeng.api.storage.MEStorage;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class StorageExtractionExclusions {
    private static final Set<MEStorage> EXCLUDED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private StorageExtractionExclusions() {}

    public static void add(MEStorage storage) {
        EXCLUDED.add(storage);
    }

    public static boolean contains(MEStorage storage) {
        return EXCLUDED.contains(storage);
    }
}

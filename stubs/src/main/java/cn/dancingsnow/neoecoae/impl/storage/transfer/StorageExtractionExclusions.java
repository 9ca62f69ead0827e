// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.impl.storage.transfer.StorageExtractionExclusions: the storages
// NeoECOAE never extracts from (such as its crafting buffers); the stand-in's NeoECOAE adds none.
package cn.dancingsnow.neoecoae.impl.storage.transfer;

import appeng.api.storage.MEStorage;

public final class StorageExtractionExclusions {
    private StorageExtractionExclusions() {}

    public static boolean contains(MEStorage storage) {
        return false;
    }
}

// Stand-in for ExtendedAE Plus's main class: its storage manager while a server runs.
package com.extendedae_plus;

import com.extendedae_plus.util.storage.InfinityStorageManager;

import org.jetbrains.annotations.Nullable;

public final class ExtendedAEPlus {
    private static volatile @Nullable InfinityStorageManager storageManager;

    private ExtendedAEPlus() {}

    public static @Nullable InfinityStorageManager currentStorageManager() {
        return storageManager;
    }
}

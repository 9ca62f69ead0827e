// Stand-in for ExtendedAE Plus's com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory: an infinity cell
// whose contents the storage manager keeps under the cell's UUID.
package com.extendedae_plus.api.storage;

import appeng.api.storage.MEStorage;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface InfinityBigIntegerCellInventory extends MEStorage {
    @Nullable UUID getUUID();
}

// Stand-in for AE2's appeng.api.networking.storage.IStorageService: the grid's merged storage.
package appeng.api.networking.storage;

import appeng.api.networking.IGridService;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public interface IStorageService extends IGridService {
    MEStorage getInventory();

    KeyCounter getCachedInventory();
}

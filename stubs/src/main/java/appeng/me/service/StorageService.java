// Stand-in for AE2's appeng.me.service.StorageService: mounts every node's storage provider into one network
// storage, refreshed each time the storage is asked for.
package appeng.me.service;

import appeng.api.networking.IGridNode;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.me.Grid;
import appeng.me.storage.NetworkStorage;

public class StorageService implements IStorageService {
    private final Grid grid;
    private final NetworkStorage storage = NetworkStorage.create();

    public StorageService(Grid grid) {
        this.grid = grid;
    }

    private void refresh() {
        storage.unmountAll();
        for (IGridNode node : grid.getNodes()) {
            IStorageProvider provider = node.getService(IStorageProvider.class);
            if (provider != null) provider.mountInventories(storage::mount);
        }
    }

    @Override
    public MEStorage getInventory() {
        refresh();
        return storage;
    }

    @Override
    public KeyCounter getCachedInventory() {
        // Lists every mounted storage again on each call, whereas AE2's service keeps one counter
        // and rebuilds it at most once per tick.
        refresh();
        return storage.getAvailableStacks();
    }
}

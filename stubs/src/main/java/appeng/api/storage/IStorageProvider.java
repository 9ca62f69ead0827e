// Stand-in for AE2's appeng.api.storage.IStorageProvider: a node service that mounts storages into the grid.
package appeng.api.storage;

public interface IStorageProvider {
    void mountInventories(IStorageMounts storageMounts);
}

// Stand-in for AE2's appeng.api.storage.cells.StorageCell: the inventory of a storage cell item.
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {
    CellState getStatus();

    double getIdleDrain();

    void persist();
}

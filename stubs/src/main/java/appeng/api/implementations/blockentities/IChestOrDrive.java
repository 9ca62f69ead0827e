// Stand-in for AE2's appeng.api.implementations.blockentities.IChestOrDrive: a host of cell slots.
package appeng.api.implementations.blockentities;

import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import org.jetbrains.annotations.Nullable;

public interface IChestOrDrive {
    int getCellCount();

    /** The cell as the grid sees it (after the host's wrappers). */
    @Nullable MEStorage getCellInventory(int slot);

    /** The cell's own inventory, unwrapped. */
    @Nullable StorageCell getOriginalCellInventory(int slot);

    boolean isPowered();
}

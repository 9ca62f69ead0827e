// Stand-in for AE2's appeng.me.storage.DriveWatcher: the handler a drive mounts for a cell; tells the drive when the
// cell's fill state changes.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;

public class DriveWatcher extends MEInventoryHandler {
    private CellState oldStatus;
    private final StorageCell cell;
    private final Runnable activityCallback;

    public DriveWatcher(StorageCell cell, Runnable activityCallback) {
        super(cell);
        this.cell = cell;
        this.activityCallback = activityCallback;
        this.oldStatus = cell.getStatus();
    }

    public StorageCell getCell() {
        return cell;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long inserted = super.insert(what, amount, mode, source);
        if (mode == Actionable.MODULATE && inserted > 0) statusChanged();
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = super.extract(what, amount, mode, source);
        if (mode == Actionable.MODULATE && extracted > 0) statusChanged();
        return extracted;
    }

    private void statusChanged() {
        CellState status = cell.getStatus();
        if (status != oldStatus) {
            activityCallback.run();
            oldStatus = status;
        }
    }
}

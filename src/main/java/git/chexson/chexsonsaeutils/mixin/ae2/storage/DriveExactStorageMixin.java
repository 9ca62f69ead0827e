/*
 * Lets a drive slot's watcher react to exact (BigInteger) storage changes by refreshing its cell
 * state the way AE2 does. If the state has changed, it runs the drive's activity callback.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.storage;

import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;
import appeng.me.storage.DriveWatcher;

import git.chexson.chexsonsaeutils.api.storage.ExactStorageActivity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = DriveWatcher.class, remap = false)
public abstract class DriveExactStorageMixin implements ExactStorageActivity {
    @Shadow
    private CellState oldStatus;

    @Shadow
    @Final
    private Runnable activityCallback;

    @Shadow
    public abstract StorageCell getCell();

    @Override
    public void exactStorageChanged() {
        var status = getCell().getStatus();

        // The callback runs only when the state actually changes; repeated calls with the same
        // state do nothing, and oldStatus is updated after the callback.
        if (status != oldStatus) {
            activityCallback.run();
            oldStatus = status;
        }
    }
}

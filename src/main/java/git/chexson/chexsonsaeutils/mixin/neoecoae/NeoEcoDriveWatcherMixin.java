/*
 * Gives DriveWatcher an exact-insertion hook that compares the cell's status with the last status
 * it stored.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;
import appeng.me.storage.DriveWatcher;

import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactStorageActivity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

// 精确插入后复用 DriveWatcher 的状态变化检测，状态变化时触发活动回调。
@Mixin(value = DriveWatcher.class, remap = false)
public abstract class NeoEcoDriveWatcherMixin implements NeoEcoExactStorageActivity {

    /**
     * The last status seen. It is updated only after the callback runs, so the next call compares
     * against the new status.
     */
    @Shadow private CellState oldStatus;
    @Shadow @Final private Runnable activityCallback;

    @Shadow
    public abstract StorageCell getCell();

    @Override
    public void exactStorageInserted() {
        var status = this.getCell().getStatus();
        // A reference comparison is enough because CellState is an enum.
        if (status != this.oldStatus) {
            this.activityCallback.run();
            // If the callback throws, this line is skipped and the old status is kept, so the next
            // call sees the change again.
            this.oldStatus = status;
        }
    }
}

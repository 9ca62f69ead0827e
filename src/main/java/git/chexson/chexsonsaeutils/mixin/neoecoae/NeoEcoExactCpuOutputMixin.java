/*
 * Extends the crafting CPU logic in two places. At the head of storeItems, the whole exact
 * inventory is returned through NeoEcoExactOutputTransfer and the original method is cancelled.
 * This happens only when no job is running, the CPU inventory is an enabled ECOExactInventory, and
 * the grid's storage inventory accepts exact insertion. receive takes BigInteger output for the
 * current job when the output comes from the CPU's own grid and the job is an unterminated exact
 * order. It passes the transfer a window inserter and a callback that records completed work.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOExactInventory;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPULogic;
import cn.dancingsnow.neoecoae.crafting.execution.ExecutingCraftingJob;
import cn.dancingsnow.neoecoae.crafting.execution.worker.ECOCraftingJobLifecycle;

import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchOutputReceiver;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactCompletedWork;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactOutputTransfer;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = ECOCraftingCPULogic.class, remap = false)
public abstract class NeoEcoExactCpuOutputMixin implements DeclaredBatchOutputReceiver {

    @Shadow @Final private ECOCraftingCPU cpu;
    @Shadow public abstract ExecutingCraftingJob getJob();
    @Shadow public abstract ListCraftingInventory getInventory();
    @Shadow public abstract long insert(AEKey what, long amount, Actionable mode);

    // 无作业时，启用的精确库存通过精确插入整体退回网络存储，跳过原版的退回流程。
    @Inject(method = "storeItems", at = @At(value = "HEAD"), cancellable = true)
    private void chexsonsaeutils$returnExactInventory(CallbackInfo callback) {
        var grid = cpu.getGrid();
        // If any check fails, the method returns without cancelling, so the original storeItems
        // runs unchanged. The inventory is widened to Object so that the pattern test against
        // ECOExactInventory is allowed at compile time.
        if (getJob() != null
            || grid == null
            || !((Object) getInventory() instanceof ECOExactInventory inventory)
            || !inventory.isEnabled()
            || !(grid.getStorageService().getInventory() instanceof ExactStorageInsertion)) {
            return;
        }

        NeoEcoExactOutputTransfer.returnInventory(
            inventory,
            grid.getStorageService().getInventory(),
            cpu.getActionSource()
        );
        // Marks the CPU dirty after the transfer to record the changed inventory. Cancelling then
        // skips the original storeItems body.
        cpu.markDirty();
        callback.cancel();
    }

    @Override
    public BigInteger receive(IGrid sourceGrid, AEKey key, BigInteger offered) {
        var current = getJob();
        // A null grid, output from another grid, or no current job returns ZERO, meaning none of
        // the offered amount is taken.
        if (sourceGrid == null
            || sourceGrid != cpu.getGrid()
            || current == null) {
            return BigInteger.ZERO;
        }

        // The job is cast to the accessor mixin to read its exact-order flag, link, waiting list
        // and time tracker.
        var access = (NeoEcoJobOutputAccessor) current;
        // 只有未终止的精确订单才接收 BigInteger 输出。
        if (!access.chexsonsaeutils$exactOrder() || ECOCraftingJobLifecycle.isTerminated(cpu.getLevel(), access.chexsonsaeutils$link().getCraftingID())) {
            return BigInteger.ZERO;
        }

        // Both the waiting list and the CPU inventory are cast to ECOExactInventory. The first
        // callback inserts each window through the CPU's long insert with MODULATE. The second
        // records the completed amount. The transfer's BigInteger result is returned as it is.
        return NeoEcoExactOutputTransfer.receive(
            (ECOExactInventory) (Object) access.chexsonsaeutils$waitingFor(),
            (ECOExactInventory) (Object) getInventory(),
            key,
            offered,
            window -> insert(key, window, Actionable.MODULATE),
            amount -> {
                // 完成量记入作业当前的 timeTracker。
                ((NeoEcoExactCompletedWork) access.chexsonsaeutils$timeTracker()).chexsonsaeutils$recordCompleted(amount, key.getType());
                cpu.markDirty();
            }
        );
    }
}

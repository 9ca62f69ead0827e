/*
 * Adds live planning progress to AE2's craft-confirm menu. On the server, each broadcastChanges
 * call compares the menu's current planning job with the last one seen, restarts a clock when it
 * changes, and copies a phase, step count and elapsed time into three GuiSync fields. Jobs that
 * report their own progress supply all three values. Other running jobs show "EXTERNAL" with only
 * the measured time. The PlanningProgressMenu getters return these fields, so on either side they
 * give the latest synced values.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.menu.AEBaseMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.me.crafting.CraftConfirmMenu;

import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgress;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressMenu;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressSource;

import java.util.concurrent.Future;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CraftConfirmMenu.class, remap = false)
public abstract class CraftConfirmMenuPlanningProgressMixin extends AEBaseMenu
        implements PlanningProgressMenu {
    @Shadow
    private Future<ICraftingPlan> job;

    /**
     * The job that chexsonsaeutils$progressStarted belongs to; compared by reference to notice
     * when the menu switches to another job.
     */
    @Unique
    private Future<ICraftingPlan> chexsonsaeutils$progressJob;
    /**
     * System.nanoTime() taken when the current job was first seen; used only for jobs that report
     * no progress of their own.
     */
    @Unique
    private long chexsonsaeutils$progressStarted;

    protected CraftConfirmMenuPlanningProgressMixin(
            MenuType<?> type,
            int id,
            Inventory inventory,
            Object host) {
        super(type, id, inventory, host);
    }

    /**
     * An empty phase means no planning is running; the three fields are only written on the
     * server.
     */
    @GuiSync(9214)
    public String chexsonsaeutils$planningPhase = "";

    @GuiSync(9215)
    public long chexsonsaeutils$planningSteps;

    @GuiSync(9216)
    public long chexsonsaeutils$planningMillis;

    /**
     * Injected at the head, so the fields are refreshed before the rest of broadcastChanges runs.
     */
    @Inject(method = "broadcastChanges", at = @At("HEAD"), remap = false)
    private void chexsonsaeutils$syncPlanningProgress(CallbackInfo ci) {
        if (!isServerSide()) {
            return;
        }

        // A new job, including a change from null, restarts the clock; the same job keeps its
        // start time across calls.
        if (this.job != chexsonsaeutils$progressJob) {
            chexsonsaeutils$progressJob = this.job;
            chexsonsaeutils$progressStarted = System.nanoTime();
        }

        // A missing, finished or cancelled job clears all three fields to "", 0, 0.
        if (this.job == null || this.job.isDone() || this.job.isCancelled()) {
            chexsonsaeutils$planningPhase = "";
            chexsonsaeutils$planningSteps = 0;
            chexsonsaeutils$planningMillis = 0;
        } else if (this.job instanceof PlanningProgressSource source) {
            PlanningProgress.Snapshot progress = source.planningProgress().snapshot();
            chexsonsaeutils$planningPhase = progress.phase();
            chexsonsaeutils$planningSteps = progress.steps();
            chexsonsaeutils$planningMillis = progress.elapsedMillis();
        } else {
            // Example: a job first seen 2,500,000,000 ns ago reports 2500 ms; Math.max keeps the
            // value at or above 0.
            chexsonsaeutils$planningPhase = "EXTERNAL";
            chexsonsaeutils$planningSteps = 0;
            chexsonsaeutils$planningMillis = Math.max(
                    0L,
                    (System.nanoTime() - chexsonsaeutils$progressStarted) / 1_000_000L);
        }
    }

    @Override
    public String planningPhase() {
        return chexsonsaeutils$planningPhase;
    }

    @Override
    public long planningSteps() {
        return chexsonsaeutils$planningSteps;
    }

    @Override
    public long planningElapsedMillis() {
        return chexsonsaeutils$planningMillis;
    }
}

package git.chexson.chexsonsaeutils.crafting.progress;

import appeng.api.networking.crafting.ICraftingPlan;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A planning task on a worker thread that reports its progress: while it runs, its progress is
 * current on the worker, where the planner advances it, and the confirm menu reads it here.
 */
public final class PlanningProgressFuture extends FutureTask<ICraftingPlan> implements PlanningProgressSource {
    private final PlanningProgressImpl progress = new PlanningProgressImpl();

    private PlanningProgressFuture(Callable<ICraftingPlan> task) {
        super(task);
    }

    public static Future<ICraftingPlan> submit(Executor executor, Callable<ICraftingPlan> task) {
        PlanningProgressFuture future = new PlanningProgressFuture(task);
        executor.execute(future);
        return future;
    }

    @Override
    public void run() {
        try (var scope = PlanningProgressContext.open(progress)) {
            progress.phase("GRAPH");
            super.run();
        }
    }

    @Override
    public PlanningProgress planningProgress() {
        return progress;
    }
}

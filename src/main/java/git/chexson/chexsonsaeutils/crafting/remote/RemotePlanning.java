package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphPlanningBudget;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanPostProcessor;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningLevelRouter;

import java.math.BigInteger;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Plans an exact amount of a key on a source grid, on the calling thread, through the graph planner. The plan reads
 * only the given stock snapshot (and supply truth), never the grid's live storage, and sees only the grid's own
 * patterns: remote patterns are hidden, so a source plan never crosses networks again.
 */
public final class RemotePlanning {
    private RemotePlanning() {
    }

    /** Reports what is missing rather than planning less. */
    public static ICraftingPlan plan(Level level, ICraftingService service, AEKey key, BigInteger amount, IGrid grid,
                                     KeyCounter stock) {
        return plan(level, service, key, amount, grid, stock, null);
    }

    public static ICraftingPlan plan(Level level, ICraftingService service, AEKey key, BigInteger amount, IGrid grid,
                                     KeyCounter stock, @Nullable PlanningSupplyTruth truth) {
        return plan(level, service, key, amount, grid, stock, truth, CalculationStrategy.REPORT_MISSING_ITEMS);
    }

    /**
     * A plan that cannot be made whole comes back as a simulation listing what is missing (with CRAFT_LESS, as the
     * largest amount that plans, if any does). Without a supply truth only the snapshot's long amounts count.
     */
    public static ICraftingPlan plan(Level level, ICraftingService service, AEKey key, BigInteger amount, IGrid grid,
                                     KeyCounter stock, @Nullable PlanningSupplyTruth truth,
                                     CalculationStrategy strategy) {
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("远程规划数量必须为正");
        }
        ICraftingService local = service instanceof LocalCraftingViewImpl ? service : new LocalCraftingViewImpl(service, grid);
        GraphPlanningSession session = GraphPlanningSession.create(local, stock, key, strategy,
                new GraphPlanningBudget(PlanningLevelRouter.graphBudgetMillis()), level, true);
        if (truth != null) {
            session.graph().attachSupplyTruth(truth);
        }
        var attempt = session.solve(PlanAmount.of(amount), GraphPlanningSession.BudgetPolicy.ENFORCED);
        if (attempt.handled() && attempt.plan() != null) {
            return attempt.plan();
        }
        ICraftingPlan shortage = GraphPlanPostProcessor.shortagePlan(attempt, session.graph());
        if (shortage != null) {
            return shortage;
        }
        throw new IllegalStateException("来源网络无法规划 " + key + "：" + attempt.declineReason());
    }
}

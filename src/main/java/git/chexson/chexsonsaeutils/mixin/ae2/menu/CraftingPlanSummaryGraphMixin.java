package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.menu.me.crafting.CraftingPlanSummary;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import git.chexson.chexsonsaeutils.crafting.status.PlanGraph;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 当 AE2 把 plan -> summary 翻译时，挂载 PlanGraph。
 */
@Mixin(value = CraftingPlanSummary.class, remap = false)
public abstract class CraftingPlanSummaryGraphMixin {
    /**
     * Wraps fromJob so every summary built from a plan carries that plan's PlanGraph.
     */
    @WrapMethod(method = "fromJob")
    private static CraftingPlanSummary graph(
            IGrid grid,
            IActionSource source,
            ICraftingPlan plan,
            Operation<CraftingPlanSummary> original) {
        // The original runs first, because attach needs the finished summary.
        var summary = original.call(grid, source, plan);
        PlanGraph.attach(summary, plan);
        return summary;
    }
}

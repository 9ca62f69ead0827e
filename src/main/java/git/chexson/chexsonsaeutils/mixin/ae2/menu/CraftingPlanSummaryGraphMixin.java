package git.chexson.chexsonsaeutils.mixin.ae2.menu;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionSource;
import appeng.menu.me.crafting.CraftingPlanSummary;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import git.chexson.chexsonsaeutils.crafting.solve.PartialPlanMissingSummary;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningProvenance;
import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingPlanSummary;
import git.chexson.chexsonsaeutils.crafting.status.PlanGraph;
import git.chexson.chexsonsaeutils.crafting.status.PlanSummaryBytes;

import org.spongepowered.asm.mixin.Mixin;

/**
 * 当 AE2 把 plan -> summary 翻译时，挂载 PlanGraph、精确字节数与规划来源。
 */
@Mixin(value = CraftingPlanSummary.class, remap = false)
public abstract class CraftingPlanSummaryGraphMixin {
    /**
     * Wraps fromJob so every summary built from a plan carries that plan's PlanGraph, exact bytes
     * and planning provenance.
     */
    @WrapMethod(method = "fromJob")
    private static CraftingPlanSummary graph(
            IGrid grid,
            IActionSource source,
            ICraftingPlan plan,
            Operation<CraftingPlanSummary> original) {
        // The original runs first, because attach needs the finished summary. A simulation's
        // declared shortages are revealed before the metadata is attached to the final summary.
        var summary = PartialPlanMissingSummary.revealDeclaredMissing(original.call(grid, source, plan), plan);
        PlanGraph.attach(summary, plan);
        PlanSummaryBytes.attach(summary, plan);
        var provenance = PlanningProvenance.peek(plan);
        if (provenance != null && summary instanceof EnhancedCraftingPlanSummary enhanced) {
            enhanced.chexsonsaeutils$setProvenance(provenance.millis(), provenance.solver());
        }
        return summary;
    }
}

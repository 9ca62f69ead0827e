package git.chexson.chexsonsaeutils.integration.craftingdisplay.neoecoae;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.menu.me.crafting.CraftingPlanSummary;

import cn.dancingsnow.neoecoae.mixins.ae2.accessor.CraftingPlanSummaryAccessor;

import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;
import git.chexson.chexsonsaeutils.crafting.status.PlanSummaryAmounts;

/**
 * Replaces the entries of a crafting plan summary with the wide amounts of plans that carry them.
 */
public final class NeoEcoCraftingPreview {
    private NeoEcoCraftingPreview() {}

    /**
     * The cast requires NeoECOAE's accessor mixin on the summary; without it this throws
     * ClassCastException.
     */
    public static void apply(CraftingPlanSummary summary, ICraftingPlan plan) {
        // Summaries for other plans keep their existing entries.
        if (!(plan instanceof WideAmountPlanCarrier)) {
            return;
        }
        ((CraftingPlanSummaryAccessor) summary)
                .neoecoae$setEntries(PlanSummaryAmounts.fromPlan(plan).entries());
    }
}

// Stand-in for NeoECOAE's accessor cn.dancingsnow.neoecoae.mixins.ae2.accessor.CraftingPlanSummaryAccessor: sets the
// entries of AE2's plan summary.
package cn.dancingsnow.neoecoae.mixins.ae2.accessor;

import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import java.util.List;

public interface CraftingPlanSummaryAccessor {
    void neoecoae$setEntries(List<CraftingPlanSummaryEntry> entries);
}

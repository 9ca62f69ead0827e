/*
 * Patches a simulated crafting plan summary so that items the plan declares missing show as
 * missing even where the summary entry reports none. revealDeclaredMissing returns the input
 * unchanged unless the job is a simulation with a non-empty missing-items counter and the summary
 * has entries. Otherwise it builds a new summary from the corrected entries and carries the graph
 * and bridge job data over from the original.
 */
package git.chexson.chexsonsaeutils.crafting.solve;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.KeyCounter;
import appeng.menu.me.crafting.CraftingPlanSummary;
import appeng.menu.me.crafting.CraftingPlanSummaryEntry;

import git.chexson.chexsonsaeutils.crafting.status.EnhancedCraftingPlanSummary;
import git.chexson.chexsonsaeutils.integration.ae2ct.Ae2ctJobBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class PartialPlanMissingSummary {
    private PartialPlanMissingSummary() {
    }

    public static CraftingPlanSummary revealDeclaredMissing(
            @Nullable CraftingPlanSummary summary,
            @Nullable ICraftingPlan job
    ) {
        if (summary == null || job == null || !job.simulation()) {
            return summary;
        }
        KeyCounter declaredMissing = job.missingItems();
        List<CraftingPlanSummaryEntry> entries = summary.getEntries();
        if (declaredMissing == null || declaredMissing.isEmpty() || entries.isEmpty()) {
            return summary;
        }

        // Copied lazily on the first entry that needs changing, so a summary with nothing to patch
        // is returned as the same object.
        List<CraftingPlanSummaryEntry> rebuilt = null;
        for (int index = 0; index < entries.size(); index++) {
            CraftingPlanSummaryEntry entry = entries.get(index);
            // Entries that already report a shortage are left as they are; only zero-missing
            // entries are overwritten.
            if (entry.getMissingAmount() != 0L) {
                continue;
            }
            long declared = declaredMissing.get(entry.getWhat());
            if (declared <= 0L) {
                continue;
            }
            if (rebuilt == null) {
                rebuilt = new ArrayList<>(entries);
            }
            long stored = entry.getStoredAmount();
            // Missing becomes the declared amount, and that amount is taken out of stored, floored
            // at zero. Stored 10 with declared 4 gives stored 6 and missing 4; stored 3 with
            // declared 5 gives stored 0 and missing 5. The craft amount is kept.
            rebuilt.set(index, new CraftingPlanSummaryEntry(
                    entry.getWhat(),
                    declared,
                    stored > declared ? stored - declared : 0L,
                    entry.getCraftAmount()
            ));
        }
        if (rebuilt == null) {
            return summary;
        }

        // Amounts changed, so the list is sorted again by the entries' natural order before the
        // immutable copy goes into the new summary.
        Collections.sort(rebuilt);
        CraftingPlanSummary revealed = new CraftingPlanSummary(
                summary.getUsedBytes(),
                summary.isSimulation(),
                List.copyOf(rebuilt)
        );
        // The new summary is a fresh object, so the graph attached to the source has to be set on
        // it explicitly when both sides expose it.
        if (summary instanceof EnhancedCraftingPlanSummary source
                && revealed instanceof EnhancedCraftingPlanSummary target) {
            target.chexsonsaeutils$setGraph(source.chexsonsaeutils$graph());
        }
        Ae2ctJobBridge.copyJob(summary, revealed);
        return revealed;
    }
}

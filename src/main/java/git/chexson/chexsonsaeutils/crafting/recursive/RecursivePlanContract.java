/*
 * Exposes a recursive crafting plan's wrapped AE2 plan, whether dyeable recursive planning was
 * used, and optional planning details. Implementers that do not track a detail inherit defaults: a
 * new empty KeyCounter, an immutable empty map, or -1.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;

import java.util.Map;

/** Typed contract exposed by recursive crafting plans. */
public interface RecursivePlanContract {
    ICraftingPlan chexsonsaeutils$getDelegate();

    boolean chexsonsaeutils$usesDyeableRecursivePlanning();

    default KeyCounter chexsonsaeutils$dyeableRecursiveInitialItems() {
        return new KeyCounter();
    }

    default Map<IPatternDetails, WideKeyCounter> chexsonsaeutils$planMaterialPlan() {
        return Map.of();
    }

    default Map<IPatternDetails, WideKeyCounter> chexsonsaeutils$planMaterialEnvelopes() {
        return Map.of();
    }

    default KeyCounter chexsonsaeutils$dyeableRecursiveInternalItems() {
        return new KeyCounter();
    }

    /**
     * -1 is the default sentinel, meaning no final output amount is reported.
     */
    default long chexsonsaeutils$dyeableRecursiveFinalOutputAmount() {
        return -1L;
    }
}

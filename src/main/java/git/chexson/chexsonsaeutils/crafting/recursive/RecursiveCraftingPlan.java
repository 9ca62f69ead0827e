/*
 * Wraps an AE2 CraftingPlan together with data from recursive planning: initial and internal item
 * counters, a final output amount, chosen inputs per pattern, per-pattern material plans and
 * envelopes, wide ledgers and crafts, unbounded keys and optional exact amounts. Inherited plan
 * queries such as bytes and missingItems are answered by the wrapped plan. The prefixed accessors
 * expose the recursive data and build new counters and maps from the stored ones on each call. The
 * chain of shorter constructors fills each omitted trailing argument with an empty set, an empty
 * map or null, ending at the canonical constructor.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftSnapshot;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * The generated component accessors, such as recursiveInitialItems(), return the stored objects
 * themselves, while the prefixed methods below return copies.
 */
public record RecursiveCraftingPlan(
        CraftingPlan delegate,
        KeyCounter recursiveInitialItems,
        KeyCounter recursiveInternalItems,
        long recursiveFinalOutputAmount,
        Map<AEItemKey, Map<AEKey, Long>> selectedPatternInputs,
        Map<IPatternDetails, WideKeyCounter> planMaterialPlan,
        WideLedgerSnapshot wideLedgers,
        WideCraftSnapshot wideCrafts,
        Set<AEKey> unboundedKeys,
        Map<IPatternDetails, WideKeyCounter> planMaterialEnvelopes,
        @Nullable PlanAmount exactFinalOutput,
        @Nullable PlanAmount exactBytes) implements ICraftingPlan, RecursivePlanContract, SelectedInputsPlan,
        WideAmountPlanCarrier {

    /// Substitute empty defaults for missing ledgers, crafts, unbounded keys and envelopes.
    public RecursiveCraftingPlan {
        // This runs for every constructor in the chain, but the other components are stored as
        // given and may be null; the copy helpers below accept null.
        wideLedgers = wideLedgers == null ? WideLedgerSnapshot.empty() : wideLedgers;
        wideCrafts = wideCrafts == null ? WideCraftSnapshot.empty() : wideCrafts;
        // Set.copyOf freezes the set, so later changes to the caller's set do not reach the plan,
        // and it throws on a null element.
        unboundedKeys = unboundedKeys == null ? Set.of() : Set.copyOf(unboundedKeys);
        // Envelopes are stored as given and copied only when read through the prefixed accessor.
        planMaterialEnvelopes = planMaterialEnvelopes == null ? Map.of() : planMaterialEnvelopes;
    }
    public RecursiveCraftingPlan(CraftingPlan delegate, KeyCounter recursiveInitialItems, KeyCounter recursiveInternalItems,
                                 long recursiveFinalOutputAmount, Map<AEItemKey, Map<AEKey, Long>> selectedPatternInputs,
                                 Map<IPatternDetails, WideKeyCounter> planMaterialPlan, WideLedgerSnapshot wideLedgers,
                                 WideCraftSnapshot wideCrafts) {
        // Defaults unboundedKeys to an empty set.
        this(delegate, recursiveInitialItems, recursiveInternalItems, recursiveFinalOutputAmount,
                selectedPatternInputs, planMaterialPlan, wideLedgers, wideCrafts, Set.of());
    }

    public RecursiveCraftingPlan(CraftingPlan delegate, KeyCounter recursiveInitialItems, KeyCounter recursiveInternalItems,
                                 long recursiveFinalOutputAmount, Map<AEItemKey, Map<AEKey, Long>> selectedPatternInputs,
                                 Map<IPatternDetails, WideKeyCounter> planMaterialPlan, WideLedgerSnapshot wideLedgers,
                                 WideCraftSnapshot wideCrafts, Set<AEKey> unboundedKeys) {
        // Defaults planMaterialEnvelopes to an empty map.
        this(delegate, recursiveInitialItems, recursiveInternalItems, recursiveFinalOutputAmount, selectedPatternInputs,
                planMaterialPlan, wideLedgers, wideCrafts, unboundedKeys, Map.of());
    }

    public RecursiveCraftingPlan(CraftingPlan delegate, KeyCounter recursiveInitialItems, KeyCounter recursiveInternalItems,
                                 long recursiveFinalOutputAmount, Map<AEItemKey, Map<AEKey, Long>> selectedPatternInputs,
                                 Map<IPatternDetails, WideKeyCounter> planMaterialPlan, WideLedgerSnapshot wideLedgers,
                                 WideCraftSnapshot wideCrafts, Set<AEKey> unboundedKeys,
                                 Map<IPatternDetails, WideKeyCounter> planMaterialEnvelopes) {
        // Defaults exactFinalOutput to null.
        this(delegate, recursiveInitialItems, recursiveInternalItems, recursiveFinalOutputAmount, selectedPatternInputs,
                planMaterialPlan, wideLedgers, wideCrafts, unboundedKeys, planMaterialEnvelopes, null);
    }

    public RecursiveCraftingPlan(CraftingPlan delegate, KeyCounter recursiveInitialItems, KeyCounter recursiveInternalItems,
                                 long recursiveFinalOutputAmount, Map<AEItemKey, Map<AEKey, Long>> selectedPatternInputs,
                                 Map<IPatternDetails, WideKeyCounter> planMaterialPlan, WideLedgerSnapshot wideLedgers,
                                 WideCraftSnapshot wideCrafts, Set<AEKey> unboundedKeys,
                                 Map<IPatternDetails, WideKeyCounter> planMaterialEnvelopes,
                                 @Nullable PlanAmount exactFinalOutput) {
        // Defaults exactBytes to null and reaches the canonical constructor.
        this(delegate, recursiveInitialItems, recursiveInternalItems, recursiveFinalOutputAmount, selectedPatternInputs,
                planMaterialPlan, wideLedgers, wideCrafts, unboundedKeys, planMaterialEnvelopes, exactFinalOutput, null);
    }

    @Override
    public PlanAmount chexsonsaeutils$exactBytes() {
        // Null when the plan was built through a constructor that omits exactBytes.
        return exactBytes;
    }

    @Override
    public PlanAmount chexsonsaeutils$exactFinalOutput() {
        // Null when the plan was built through a constructor that omits exactFinalOutput.
        return exactFinalOutput;
    }

    @Override
    public WideLedgerSnapshot chexsonsaeutils$wideLedgers() {
        return wideLedgers;
    }

    @Override
    public WideCraftSnapshot chexsonsaeutils$wideCrafts() {
        return wideCrafts;
    }

    @Override
    public Set<AEKey> chexsonsaeutils$unboundedKeys() {
        return unboundedKeys;
    }

    /// Standard plan queries are answered by the wrapped plan.
    @Override
    public GenericStack finalOutput() {
        return delegate.finalOutput();
    }

    @Override
    public long bytes() {
        // The byte cost comes from the wrapped plan, and exactBytes is not consulted here.
        return delegate.bytes();
    }

    @Override
    public boolean simulation() {
        return delegate.simulation();
    }

    @Override
    public boolean multiplePaths() {
        return delegate.multiplePaths();
    }

    @Override
    public KeyCounter usedItems() {
        return delegate.usedItems();
    }

    @Override
    public KeyCounter emittedItems() {
        return delegate.emittedItems();
    }

    @Override
    public KeyCounter missingItems() {
        return delegate.missingItems();
    }

    @Override
    public Map<IPatternDetails, Long> patternTimes() {
        // Pattern counts come from the wrapped plan, not from planMaterialPlan or the envelopes.
        return delegate.patternTimes();
    }

    @Override
    public boolean chexsonsaeutils$usesDyeableRecursivePlanning() {
        // Fixed at true for this type, whatever the plan holds.
        return true;
    }

    @Override
    public ICraftingPlan chexsonsaeutils$getDelegate() {
        // Hands back the wrapped plan itself, not a copy.
        return delegate;
    }

    @Override
    public KeyCounter chexsonsaeutils$dyeableRecursiveInitialItems() {
        // Returns a new KeyCounter on each call, and a null stored counter yields an empty one.
        return copyCounter(recursiveInitialItems);
    }

    @Override
    public KeyCounter chexsonsaeutils$dyeableRecursiveInternalItems() {
        return copyCounter(recursiveInternalItems);
    }

    @Override
    public long chexsonsaeutils$dyeableRecursiveFinalOutputAmount() {
        // Returned as stored; exactFinalOutput is a separate value that may be null.
        return recursiveFinalOutputAmount;
    }

    @Override
    public Map<AEItemKey, Map<AEKey, Long>> chexsonsaeutils$dyeableSelectedPatternInputs() {
        // Both levels of the result are immutable.
        return copySelectedPatternInputs(selectedPatternInputs);
    }

    @Override
    public Map<IPatternDetails, WideKeyCounter> chexsonsaeutils$planMaterialPlan() {
        // Each call gives a new identity-keyed map of copied counters.
        return copyByPattern(planMaterialPlan);
    }

    @Override
    public Map<IPatternDetails, WideKeyCounter> chexsonsaeutils$planMaterialEnvelopes() {
        return copyByPattern(planMaterialEnvelopes);
    }

    /**
     * Copies each non-empty counter into an IdentityHashMap, so lookups match the same pattern
     * object rather than an equal one. Null keys, null values and empty counters are dropped. Null
     * or empty input gives an immutable empty map, and any other input gives a mutable one.
     */
    private static Map<IPatternDetails, WideKeyCounter> copyByPattern(
            @Nullable Map<IPatternDetails, WideKeyCounter> original) {
        if (original == null || original.isEmpty()) {
            return Map.of();
        }
        IdentityHashMap<IPatternDetails, WideKeyCounter> copy = new IdentityHashMap<>();
        for (Map.Entry<IPatternDetails, WideKeyCounter> entry : original.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                copy.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return copy;
    }

    /**
     * Null gives an empty counter, and otherwise addAll fills the new counter with the original's
     * amounts.
     */
    private static KeyCounter copyCounter(KeyCounter original) {
        KeyCounter copy = new KeyCounter();
        if (original != null) {
            copy.addAll(original);
        }
        return copy;
    }

    /**
     * Drops null keys and null or empty inner maps, so an item whose inner map is empty disappears
     * from the copy. Map.copyOf freezes both levels and throws if an inner map holds a null key or
     * value.
     */
    private static Map<AEItemKey, Map<AEKey, Long>> copySelectedPatternInputs(@Nullable Map<AEItemKey, Map<AEKey, Long>> original) {
        if (original == null || original.isEmpty()) {
            return Map.of();
        }
        Map<AEItemKey, Map<AEKey, Long>> copy = new HashMap<>();
        for (Map.Entry<AEItemKey, Map<AEKey, Long>> entry : original.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                copy.put(entry.getKey(), Map.copyOf(new HashMap<>(entry.getValue())));
            }
        }
        return Map.copyOf(copy);
    }

}

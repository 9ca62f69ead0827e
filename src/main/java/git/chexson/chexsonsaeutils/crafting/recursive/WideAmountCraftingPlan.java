/*
 * Wraps a built AE2 CraftingPlan so that it still answers every ICraftingPlan query through the
 * delegate. It also carries wide-amount data: ledger and craft snapshots, a set of unbounded keys,
 * and optional exact final-output and byte amounts as PlanAmount. The compact constructor fills in
 * empty snapshots and key sets where they are missing, so the carrier getters for those never
 * return null. The exact amounts may stay null, in which case WideAmountPlanCarrier's resolvers
 * fall back to the delegate's long values. Equality and hashing use only the delegate and the two
 * exact amounts.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingPlan;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftSnapshot;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public record WideAmountCraftingPlan(CraftingPlan delegate, WideLedgerSnapshot wideLedgers,
        WideCraftSnapshot wideCrafts, Set<AEKey> unboundedKeys, PlanAmount exactFinalOutput,
        @Nullable PlanAmount exactBytes)
        implements ICraftingPlan, WideAmountPlanCarrier {
    public WideAmountCraftingPlan(CraftingPlan delegate, WideLedgerSnapshot wideLedgers,
                                  WideCraftSnapshot wideCrafts, Set<AEKey> unboundedKeys) {
        // Leaves both exact amounts null.
        this(delegate, wideLedgers, wideCrafts, unboundedKeys, null);
    }

    public WideAmountCraftingPlan(CraftingPlan delegate, WideLedgerSnapshot wideLedgers,
                                  WideCraftSnapshot wideCrafts, Set<AEKey> unboundedKeys,
                                  PlanAmount exactFinalOutput) {
        // Leaves exactBytes null.
        this(delegate, wideLedgers, wideCrafts, unboundedKeys, exactFinalOutput, null);
    }

    public WideAmountCraftingPlan {
        // Fails fast, since every ICraftingPlan method forwards to the delegate.
        Objects.requireNonNull(delegate, "delegate");
        wideLedgers = wideLedgers == null ? WideLedgerSnapshot.empty() : wideLedgers;
        wideCrafts = wideCrafts == null ? WideCraftSnapshot.empty() : wideCrafts;
        // Set.copyOf stores an unmodifiable copy, so later changes to the caller's set don't show
        // through.
        unboundedKeys = unboundedKeys == null ? Set.of() : Set.copyOf(unboundedKeys);
    }

    @Override
    public @Nullable PlanAmount chexsonsaeutils$exactBytes() {
        return this.exactBytes;
    }

    @Override
    public @Nullable PlanAmount chexsonsaeutils$exactFinalOutput() {
        return this.exactFinalOutput;
    }

    @Override
    public WideLedgerSnapshot chexsonsaeutils$wideLedgers() {
        return this.wideLedgers;
    }

    @Override
    public WideCraftSnapshot chexsonsaeutils$wideCrafts() {
        return this.wideCrafts;
    }

    @Override
    public Set<AEKey> chexsonsaeutils$unboundedKeys() {
        return this.unboundedKeys;
    }

    @Override
    public GenericStack finalOutput() {
        return this.delegate.finalOutput();
    }

    @Override
    public long bytes() {
        return this.delegate.bytes();
    }

    @Override
    public boolean simulation() {
        return this.delegate.simulation();
    }

    @Override
    public boolean multiplePaths() {
        return this.delegate.multiplePaths();
    }

    @Override
    public KeyCounter usedItems() {
        return this.delegate.usedItems();
    }

    @Override
    public KeyCounter emittedItems() {
        return this.delegate.emittedItems();
    }

    @Override
    public KeyCounter missingItems() {
        return this.delegate.missingItems();
    }

    @Override
    public Map<IPatternDetails, Long> patternTimes() {
        return this.delegate.patternTimes();
    }

    @Override
    public boolean equals(Object other) {
        // Snapshots and unbounded keys are ignored, so two plans with equal delegates and exact
        // amounts are equal even if their ledgers differ; hashCode uses the same three fields to
        // stay consistent.
        return other instanceof WideAmountCraftingPlan plan
                && (this.delegate.equals(plan.delegate)
                && Objects.equals(this.exactFinalOutput, plan.exactFinalOutput)
                && Objects.equals(this.exactBytes, plan.exactBytes));
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.delegate, this.exactFinalOutput, this.exactBytes);
    }

    @Override
    public String toString() {
        // Prints only the delegate's final output, not the whole delegate, next to the two
        // snapshots.
        return "WideAmountCraftingPlan[" + this.delegate.finalOutput()
                + ", wideLedgers=" + this.wideLedgers
                + ", wideCrafts=" + this.wideCrafts + "]";
    }
}

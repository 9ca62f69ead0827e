/*
 * Lets a crafting plan carry exact wide amounts alongside AE2's long-based ICraftingPlan values,
 * and provides static resolvers that read them from any plan. Each resolver first looks at the
 * plan itself if it implements this interface, then one level into a RecursivePlanContract
 * delegate. Failing both, it uses a fallback: the plan's own long final output or bytes, or empty
 * snapshots and key sets. Implementors must supply the two snapshots, while the exact amounts
 * default to null and the unbounded keys to an empty set.
 */
package git.chexson.chexsonsaeutils.crafting.recursive;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftSnapshot;
import git.chexson.chexsonsaeutils.bigint.WideLedgerSnapshot;

import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public interface WideAmountPlanCarrier {
    @Nullable
    default PlanAmount chexsonsaeutils$exactFinalOutput() {
        return null;
    }

    static PlanAmount resolveFinalOutput(ICraftingPlan plan) {
        PlanAmount amount = readThrough(plan, WideAmountPlanCarrier::chexsonsaeutils$exactFinalOutput);
        // Expects a non-null plan, since the fallback reads plan.finalOutput().
        return amount != null ? amount : PlanAmount.of(plan.finalOutput().amount());
    }

    @Nullable
    default PlanAmount chexsonsaeutils$exactBytes() {
        return null;
    }

    static PlanAmount resolveBytes(ICraftingPlan plan) {
        PlanAmount bytes = readThrough(plan, WideAmountPlanCarrier::chexsonsaeutils$exactBytes);
        // Expects a non-null plan, since the fallback reads plan.bytes().
        return bytes != null ? bytes : PlanAmount.of(plan.bytes());
    }

    WideLedgerSnapshot chexsonsaeutils$wideLedgers();

    WideCraftSnapshot chexsonsaeutils$wideCrafts();

    default Set<AEKey> chexsonsaeutils$unboundedKeys() {
        return Set.of();
    }

    static WideLedgerSnapshot resolveWideLedgers(@Nullable ICraftingPlan plan) {
        WideLedgerSnapshot direct = readThrough(plan, WideAmountPlanCarrier::chexsonsaeutils$wideLedgers);
        return direct == null ? WideLedgerSnapshot.empty() : direct;
    }

    static WideCraftSnapshot resolveWideCrafts(@Nullable ICraftingPlan plan) {
        WideCraftSnapshot direct = readThrough(plan, WideAmountPlanCarrier::chexsonsaeutils$wideCrafts);
        return direct == null ? WideCraftSnapshot.empty() : direct;
    }

    static Set<AEKey> resolveUnboundedKeys(@Nullable ICraftingPlan plan) {
        Set<AEKey> direct = readThrough(plan, WideAmountPlanCarrier::chexsonsaeutils$unboundedKeys);
        return direct == null ? Set.of() : direct;
    }

    /**
     * Returns null when the plan is null or neither it nor its delegate carries data. A null
     * delegate, or a delegate that is the plan itself, is skipped.
     */
    private static <T> @Nullable T readThrough(@Nullable ICraftingPlan plan, Function<WideAmountPlanCarrier, T> reader) {
        if (plan instanceof WideAmountPlanCarrier carrier) {
            return reader.apply(carrier);
        }
        if (plan instanceof RecursivePlanContract contract) {
            ICraftingPlan delegate = contract.chexsonsaeutils$getDelegate();
            if (delegate != null && delegate != plan && delegate instanceof WideAmountPlanCarrier carrier) {
                return reader.apply(carrier);
            }
        }
        return null;
    }
}

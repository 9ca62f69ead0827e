package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideAmountKind;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One source grid's stock as the remote preview saw it, shared by every demand key planned against that grid. Each
 * feasible plan reserves what it uses, so the next plan on the grid sees only what is left.
 */
public final class RemoteStock {
    private final KeyCounter stock = new KeyCounter();
    private PlanningSupplyTruth truth;

    public RemoteStock(KeyCounter snapshot, PlanningSupplyTruth truth) {
        this.stock.addAll(snapshot);
        this.truth = Objects.requireNonNull(truth);
    }

    /** A copy of what is left, for one plan to read. */
    public synchronized KeyCounter snapshot() {
        var copy = new KeyCounter();
        copy.addAll(stock);
        return copy;
    }

    /** The wide and unbounded supply of what is left. */
    public synchronized PlanningSupplyTruth truth() {
        return truth;
    }

    /** Takes what the plan uses off the stock; amounts never drop below zero, unbounded keys stay unbounded. */
    public synchronized void reserve(ICraftingPlan plan) {
        Map<AEKey, BigInteger> wideUsed = WideAmountPlanCarrier.resolveWideLedgers(plan).entries(WideAmountKind.USED);
        var remaining = new HashMap<AEKey, PlanAmount>();
        for (var entry : plan.usedItems()) {
            AEKey key = entry.getKey();
            BigInteger used = wideUsed.getOrDefault(key, BigInteger.valueOf(entry.getLongValue()));
            stock.set(key, BigInteger.valueOf(stock.get(key)).subtract(used).max(BigInteger.ZERO).longValue());
            PlanAmount wide = truth.wideSupply(key);
            if (wide != null) {
                remaining.put(key, PlanAmount.of(wide.exactValue().subtract(used).max(BigInteger.ZERO)));
            }
        }
        stock.removeZeros();
        truth = truth.withRemaining(remaining);
    }
}

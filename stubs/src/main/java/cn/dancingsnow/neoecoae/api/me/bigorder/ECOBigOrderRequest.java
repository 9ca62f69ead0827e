// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest: an order for an exact amount
// of one key. Submitting it hands NeoECOAE's plan of the order to the submitter; the plan carries the exact amount,
// which AE2's long plan cannot.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions;

import java.math.BigInteger;
import java.util.Map;
import java.util.function.Function;

public record ECOBigOrderRequest(AEKey what, BigInteger amount, boolean simulation, ECOPlannerOptions options) {
    public <T> T submit(Function<ICraftingPlan, T> submitter) {
        return submitter.apply(new Plan(this));
    }

    /** NeoECOAE's plan of a big order; working it out pattern by pattern is NeoECOAE's own work, not modelled. */
    public record Plan(ECOBigOrderRequest request) implements ICraftingPlan {
        @Override
        public GenericStack finalOutput() {
            return new GenericStack(request.what(), request.amount().min(BigInteger.valueOf(Long.MAX_VALUE)).longValue());
        }

        @Override
        public long bytes() {
            return 0;
        }

        @Override
        public boolean simulation() {
            return request.simulation();
        }

        @Override
        public boolean multiplePaths() {
            return false;
        }

        @Override
        public KeyCounter usedItems() {
            return new KeyCounter();
        }

        @Override
        public KeyCounter emittedItems() {
            return new KeyCounter();
        }

        @Override
        public KeyCounter missingItems() {
            return new KeyCounter();
        }

        @Override
        public Map<IPatternDetails, Long> patternTimes() {
            return Map.of();
        }
    }
}

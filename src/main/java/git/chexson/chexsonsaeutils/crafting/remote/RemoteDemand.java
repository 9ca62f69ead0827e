/*
 * Totals, per real output key, how much a crafting plan asks of cross-network patterns. Run counts
 * come from the wide-amount carrier first and from the plan's long pattern counts otherwise.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/** 从计划中汇总跨网样板对应的真实输出需求。 */
public final class RemoteDemand {
    private RemoteDemand() {
    }

    /** 按样板次数乘以主输出数量累加真实输出。 */
    public static Map<AEKey, BigInteger> from(ICraftingPlan plan) {
        var result = new LinkedHashMap<AEKey, BigInteger>();
        var wide = WideAmountPlanCarrier.resolveWideCrafts(plan).entries();
        // The union covers patterns known to only one of the two sources; plan order comes first,
        // then patterns found only in the wide entries.
        var patterns = new LinkedHashSet<IPatternDetails>(plan.patternTimes().keySet());
        patterns.addAll(wide.keySet());
        for (var pattern : patterns) {
            if (pattern instanceof RemotePattern remote) {
                // Example: a remote pattern with 3 runs and a primary output of 1 adds 3 to its
                // output key; two remote patterns sharing an output key are summed, and zero
                // counts are skipped.
                var times = wide.getOrDefault(pattern,
                        BigInteger.valueOf(plan.patternTimes().getOrDefault(pattern, 0L)));
                if (times.signum() > 0) {
                    result.merge(remote.output(),
                            times.multiply(BigInteger.valueOf(remote.getPrimaryOutput().amount())),
                            BigInteger::add);
                }
            }
        }
        return Collections.unmodifiableMap(result);
    }
}

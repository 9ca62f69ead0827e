// Stand-in for AE2's appeng.crafting.CraftingCalculation: AE2's own planner is host code, so this is a plain one.
// It takes what it can from the grid's stock, emits what a provider can emit, crafts the rest through the first
// pattern for the key (recursively, leftovers kept for later inputs) and reports what is left as missing.
// With CRAFT_LESS it looks for the largest amount that plans without anything missing.
package appeng.crafting;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.Level;

public class CraftingCalculation {
    private final Level level;
    private final IGrid grid;
    private final ICraftingSimulationRequester requester;
    private final GenericStack output;
    private final CalculationStrategy strategy;
    private boolean simulation;

    public CraftingCalculation(Level level, IGrid grid, ICraftingSimulationRequester requester, GenericStack output,
            CalculationStrategy strategy) {
        this.level = level;
        this.grid = grid;
        this.requester = requester;
        this.output = output;
        this.strategy = strategy;
    }

    public ICraftingPlan run() {
        ICraftingPlan plan = plan(output.amount());
        if (!plan.missingItems().isEmpty() && strategy == CalculationStrategy.CRAFT_LESS) {
            long best = 0;
            ICraftingPlan bestPlan = null;
            for (long bit = Long.highestOneBit(output.amount()); bit > 0; bit >>= 1) {
                long candidate = best + bit;
                if (candidate >= output.amount()) continue;
                ICraftingPlan attempt = plan(candidate);
                if (attempt.missingItems().isEmpty()) {
                    best = candidate;
                    bestPlan = attempt;
                }
            }
            if (bestPlan != null) plan = bestPlan;
        }
        simulation = plan.simulation();
        return plan;
    }

    public boolean isSimulation() {
        return simulation;
    }

    private ICraftingPlan plan(long amount) {
        Attempt attempt = new Attempt();
        attempt.request(output.what(), amount, new HashSet<>());
        boolean missing = !attempt.missing.isEmpty();
        return new CraftingPlan(new GenericStack(output.what(), amount), attempt.bytes, missing, false,
                attempt.used, attempt.emitted, attempt.missing, attempt.patternTimes);
    }

    private final class Attempt {
        private final ICraftingService crafting = grid.getCraftingService();
        private final MEStorage storage = grid.getStorageService().getInventory();
        private final IActionSource source = requester.getActionSource() == null ? IActionSource.empty() : requester.getActionSource();
        private final KeyCounter leftovers = new KeyCounter();
        private final KeyCounter used = new KeyCounter();
        private final KeyCounter emitted = new KeyCounter();
        private final KeyCounter missing = new KeyCounter();
        private final Map<IPatternDetails, Long> patternTimes = new LinkedHashMap<>();
        private long bytes;

        private void request(AEKey what, long amount, Set<AEKey> path) {
            long fromLeftovers = Math.min(amount, leftovers.get(what));
            leftovers.remove(what, fromLeftovers);
            long remaining = amount - fromLeftovers;
            long stocked = Math.max(0, storage.extract(what, remaining + used.get(what), Actionable.SIMULATE, source) - used.get(what));
            long fromStock = Math.min(remaining, stocked);
            if (fromStock > 0) used.add(what, fromStock);
            remaining -= fromStock;
            bytes += amount;
            if (remaining <= 0) return;
            if (crafting.canEmitFor(what)) {
                emitted.add(what, remaining);
                return;
            }
            var patterns = crafting.getCraftingFor(what);
            if (patterns.isEmpty() || path.contains(what)) {
                missing.add(what, remaining);
                return;
            }
            IPatternDetails pattern = patterns.iterator().next();
            long perCraft = 0;
            for (GenericStack out : pattern.getOutputs()) if (out.what().equals(what)) perCraft += out.amount();
            if (perCraft <= 0) {
                missing.add(what, remaining);
                return;
            }
            long times = (remaining + perCraft - 1) / perCraft;
            patternTimes.merge(pattern, times, Long::sum);
            path.add(what);
            for (IPatternDetails.IInput input : pattern.getInputs()) {
                // Only the first possible input is requested; AE2's own planner also tries an
                // input's other possible inputs, such as substitutes.
                GenericStack template = input.getPossibleInputs()[0];
                request(template.what(), Math.multiplyExact(Math.multiplyExact(template.amount(), input.getMultiplier()), times), path);
                AEKey remainder = input.getRemainingKey(template.what());
                if (remainder != null) leftovers.add(remainder, Math.multiplyExact(input.getMultiplier(), times));
            }
            path.remove(what);
            for (GenericStack out : pattern.getOutputs()) {
                long produced = Math.multiplyExact(out.amount(), times);
                leftovers.add(out.what(), out.what().equals(what) ? produced - remaining : produced);
            }
        }
    }
}

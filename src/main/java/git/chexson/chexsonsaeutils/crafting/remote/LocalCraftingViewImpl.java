/*
 * Wraps a grid's crafting service so that callers see only local patterns. Every RemotePattern is
 * removed from pattern lookups, and any output left with no local pattern drops out of the
 * craftable set and out of fuzzy lookups. Plan calculation snapshots the grid's available stock on
 * the calling thread. It then runs RemotePlanning.plan on the RemoteCalculations pool, passing the
 * unfiltered delegate. Job submission refuses any plan that uses a cross-network pattern;
 * otherwise it forwards to the delegate, as the provider, CPU, emission and request queries do.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.config.FuzzyMode;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.AEKeyFilter;

import com.google.common.collect.ImmutableSet;

import git.chexson.chexsonsaeutils.crafting.graphplan.graph.ProviderPatternOrder;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import net.minecraft.world.level.Level;

/** 本地合成视图：委托给原合成服务，但不把 {@code RemotePattern} 暴露为处方。 */
public final class LocalCraftingViewImpl implements ICraftingService, ProviderPatternOrder.PatternPrioritySource {
    /**
     * The wrapped service, which may list RemotePattern entries; the filtered methods below remove
     * them from its answers.
     */
    private final ICraftingService delegate;
    private final IGrid grid;

    public LocalCraftingViewImpl(ICraftingService delegate, IGrid grid) {
        this.delegate = Objects.requireNonNull(delegate);
        this.grid = Objects.requireNonNull(grid);
    }

    /** 列举本地处方，过滤掉跨网样板。 */
    @Override
    public Collection<IPatternDetails> getCraftingFor(AEKey output) {
        // Builds a new list on each call; when every pattern for the output is remote the result
        // is empty, and getCraftables relies on that to hide the output.
        return delegate.getCraftingFor(output).stream()
                .filter(pattern -> !(pattern instanceof RemotePattern))
                .toList();
    }

    /** 读取委托服务中观察到的样板优先级。 */
    @Override
    public int patternPriority(IPatternDetails pattern) {
        return ProviderPatternOrder.observedPriority(delegate, pattern);
    }

    @Override public void refreshNodeCraftingProvider(IGridNode node) { delegate.refreshNodeCraftingProvider(node); }
    @Override public void addGlobalCraftingProvider(ICraftingProvider provider) { delegate.addGlobalCraftingProvider(provider); }
    @Override public void removeGlobalCraftingProvider(ICraftingProvider provider) { delegate.removeGlobalCraftingProvider(provider); }
    @Override public void refreshGlobalCraftingProvider(ICraftingProvider provider) { delegate.refreshGlobalCraftingProvider(provider); }

    /** 模糊匹配只在本视图的可合成集合内执行。 */
    @Override
    public AEKey getFuzzyCraftable(AEKey fuzzy, AEKeyFilter filter) {
        // Searches the filtered set, so a key craftable only through a remote pattern is never
        // returned; the set has no defined order, so with several fuzzy matches any one may come
        // back, and null means none matched.
        return getCraftables(filter).stream()
                .filter(key -> key.fuzzyEquals(fuzzy, FuzzyMode.IGNORE_ALL))
                .findFirst()
                .orElse(null);
    }

    /** 以当前网络库存快照为种子，异步计算计划。 */
    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester requester,
                                                          AEKey what, long amount, CalculationStrategy strategy) {
        // Filled here on the calling thread before the task is queued, so the planner's seed
        // reflects storage at the moment of the request.
        var stock = new KeyCounter();
        grid.getStorageService().getInventory().getAvailableStacks(stock);
        // The long amount is widened to BigInteger for the planner; if the pool is saturated, this
        // throws RejectedExecutionException instead of returning a future.
        return RemoteCalculations.submit(() -> RemotePlanning.plan(level, delegate, what, BigInteger.valueOf(amount),
                grid, stock, null, strategy));
    }

    /** 拒绝含跨网处方的计划再次提交。 */
    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan plan, ICraftingRequester requester,
                                           ICraftingCPU requestedCpu, boolean prioritizePower,
                                           IActionSource src) {
        // Checks every pattern key of the plan; a single RemotePattern anywhere rejects the whole
        // job with an exception before the delegate sees it.
        boolean nested = plan.patternTimes().keySet().stream().anyMatch(RemotePattern.class::isInstance);
        if (nested) {
            throw new IllegalArgumentException("来源计划不允许再次跨网");
        }
        return delegate.submitJob(plan, requester, requestedCpu, prioritizePower, src);
    }

    /** 直接委托，本层不筛选也不替换。 */
    @Override public ImmutableSet<ICraftingCPU> getCpus() { return delegate.getCpus(); }
    @Override public boolean canEmitFor(AEKey output) { return delegate.canEmitFor(output); }

    /** 对外可合成集合只暴露仍有本地处方的输出。 */
    @Override
    public Set<AEKey> getCraftables(AEKeyFilter filter) {
        // Calls getCraftingFor for each delegate key, so an output whose patterns are all remote
        // is dropped; the returned set cannot be modified.
        return delegate.getCraftables(filter).stream()
                .filter(key -> !getCraftingFor(key).isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override public boolean isRequesting(AEKey output) { return delegate.isRequesting(output); }
    @Override public long getRequestedAmount(AEKey output) { return delegate.getRequestedAmount(output); }
    @Override public boolean isRequestingAny() { return delegate.isRequestingAny(); }
}

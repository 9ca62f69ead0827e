// Stand-in for AE2's appeng.me.service.CraftingService: the grid's crafting service. Patterns come from the
// ICraftingProvider services of the grid's nodes and from global providers; calculations run on a worker thread.
// Its CPUs are the grid's crafting storage blocks (each its own CPU) and any node owner that is a CPU; a job goes to
// the CPU chosen, or else to the first idle one large enough, which holds it. Running jobs is not rebuilt.
// Mixins are not applied to the stand-ins, but this mod's code casts the service to its provider accessor; so the
// stand-in carries that accessor itself, and begins the mod's ordered calculation, as AE2's class does once the mod's
// mixins are applied. Likewise it does what the mod's parallel CPU mixin adds: it lists the parallel CPUs, routes
// submissions to them, finds their jobs by crafting id and submits continuation jobs to them. With NeoECOAE loaded
// the grid's service is the variant NeoECOAE makes of it: it carries the grid's NeoECOAE crafting settings and hands
// the jobs meant for an ECO CPU to it.
package appeng.me.service;

import appeng.api.crafting.IPatternDetails;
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
import appeng.api.stacks.GenericStack;
import appeng.api.storage.AEKeyFilter;
import appeng.blockentity.crafting.CraftingBlockEntity;
import appeng.crafting.CraftingCalculation;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.Grid;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.helpers.NetworkCraftingProviders;

import cn.dancingsnow.neoecoae.api.me.network.ECOCraftingNetworkSettings;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;

import com.google.common.collect.ImmutableSet;

import git.chexson.chexsonsaeutils.crafting.SourceCpuHandle;
import git.chexson.chexsonsaeutils.crafting.SourceCpuResolver;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingContinuationSubmitter;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCpuCluster;
import git.chexson.chexsonsaeutils.crafting.solve.OrderedPlanningCalculation;
import git.chexson.chexsonsaeutils.mixin.ae2.crafting.CraftingServiceProvidersTickAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public class CraftingService implements ICraftingService, CraftingServiceProvidersTickAccessor, SourceCpuResolver,
        ParallelCraftingContinuationSubmitter {
    private static final ExecutorService CRAFTING_POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AE2 crafting calculation");
        thread.setDaemon(true);
        return thread;
    });

    private final Grid grid;
    private final NetworkCraftingProviders craftingProviders = new NetworkCraftingProviders();
    private final List<ICraftingProvider> globalProviders = new ArrayList<>();

    public CraftingService(Grid grid) {
        this.grid = grid;
    }

    public static CraftingService create(Grid grid) {
        return ModList.get().isLoaded("neoecoae") ? new WithNeoEcoAE(grid) : new CraftingService(grid);
    }

    private static final class WithNeoEcoAE extends CraftingService implements ECOCraftingNetworkSettings {
        WithNeoEcoAE(Grid grid) {
            super(grid);
        }

        @Override
        public ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
                @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src) {
            if (target instanceof ECOCraftingCPU eco) return eco.submitJob(job);
            return super.submitJob(job, requestingMachine, target, prioritizePower, src);
        }
    }

    private NetworkCraftingProviders providers() {
        List<ICraftingProvider> providers = new ArrayList<>();
        for (IGridNode node : grid.getNodes()) {
            ICraftingProvider provider = node.getService(ICraftingProvider.class);
            if (provider != null) providers.add(provider);
        }
        providers.addAll(globalProviders);
        craftingProviders.update(providers);
        return craftingProviders;
    }

    @Override
    public Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        return providers().getCraftingFor(whatToCraft);
    }

    @Override
    public NetworkCraftingProviders chexsonsaeutils$getCraftingProviders() {
        return providers();
    }

    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        return providers().getProviders(pattern);
    }

    @Override
    public @Nullable AEKey getFuzzyCraftable(AEKey whatToCraft, AEKeyFilter filter) {
        for (AEKey craftable : providers().getCraftables()) {
            if (craftable.fuzzyEquals(whatToCraft, appeng.api.config.FuzzyMode.IGNORE_ALL) && filter.matches(craftable)) {
                return craftable;
            }
        }
        return null;
    }

    @Override
    public Set<AEKey> getCraftables(AEKeyFilter filter) {
        Set<AEKey> result = new LinkedHashSet<>();
        for (AEKey key : providers().getCraftables()) if (filter.matches(key)) result.add(key);
        return result;
    }

    @Override
    public boolean canEmitFor(AEKey what) {
        return providers().canEmitFor(what);
    }

    @Override
    public void refreshNodeCraftingProvider(IGridNode node) {
        providers();
    }

    @Override
    public void addGlobalCraftingProvider(ICraftingProvider provider) {
        globalProviders.add(provider);
    }

    @Override
    public void removeGlobalCraftingProvider(ICraftingProvider provider) {
        globalProviders.remove(provider);
    }

    @Override
    public void refreshGlobalCraftingProvider(ICraftingProvider provider) {
        providers();
    }

    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
            AEKey what, long amount, CalculationStrategy strategy) {
        // The mod's planning-order mixin replaces AE2's calculation here (CraftingServiceOrderedPlanningMixin).
        CraftingCalculation calculation = new OrderedPlanningCalculation(level, grid, simRequester, new GenericStack(what, amount), strategy);
        return CRAFTING_POOL.submit(calculation::run);
    }

    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src) {
        ICraftingSubmitResult routed = ParallelCraftingCpuCluster.routeSubmit(grid, job, requestingMachine, target, src);
        if (routed != null) return routed;
        if (job.simulation()) return CraftingSubmitResult.INCOMPLETE_PLAN;
        if (target != null) {
            if (!(target instanceof CraftingCPUCluster cluster)) {
                return CraftingSubmitResult.noSuitableCpu(target);
            }
            if (cluster.isBusy()) return CraftingSubmitResult.CPU_BUSY;
            if (cluster.getAvailableStorage() < job.bytes()) {
                return CraftingSubmitResult.CPU_TOO_SMALL;
            }
            return cluster.submitJob(job);
        }
        List<CraftingCPUCluster> clusters = clusters();
        if (clusters.isEmpty()) return CraftingSubmitResult.NO_CPU_FOUND;
        for (CraftingCPUCluster cluster : clusters) {
            if (!cluster.isBusy() && cluster.getAvailableStorage() >= job.bytes()) return cluster.submitJob(job);
        }
        return CraftingSubmitResult.noSuitableCpu(null);
    }

    private List<CraftingCPUCluster> clusters() {
        List<CraftingCPUCluster> clusters = new ArrayList<>();
        for (CraftingBlockEntity unit : grid.getMachines(CraftingBlockEntity.class)) clusters.add(unit.getCluster());
        return clusters;
    }

    @Override
    public ImmutableSet<ICraftingCPU> getCpus() {
        return ParallelCraftingCpuCluster.withParallelCpus(grid,
                ImmutableSet.<ICraftingCPU>builder().addAll(clusters()).addAll(grid.getMachines(ICraftingCPU.class)).build());
    }

    @Override
    public @Nullable SourceCpuHandle chexsonsaeutils$findSourceCpu(UUID craftingId) {
        return ParallelCraftingCpuCluster.findSourceCpu(grid, craftingId);
    }

    @Override
    public ICraftingSubmitResult submitParallelContinuationPartialJob(ICraftingPlan plan,
            @Nullable ICraftingRequester requester, @Nullable ICraftingCPU reservedCpu, boolean prioritizePower,
            IActionSource src) {
        return ParallelCraftingCpuCluster.submitContinuation(grid, plan, requester, reservedCpu, src);
    }

    @Override
    public boolean isRequesting(AEKey what) {
        return getRequestedAmount(what) > 0;
    }

    @Override
    public long getRequestedAmount(AEKey what) {
        long amount = 0;
        for (CraftingCPUCluster cluster : clusters()) {
            ICraftingPlan job = cluster.getJob();
            if (job != null && job.finalOutput().what().equals(what)) amount += job.finalOutput().amount();
        }
        return amount;
    }

    @Override
    public boolean isRequestingAny() {
        return clusters().stream().anyMatch(CraftingCPUCluster::isBusy);
    }
}

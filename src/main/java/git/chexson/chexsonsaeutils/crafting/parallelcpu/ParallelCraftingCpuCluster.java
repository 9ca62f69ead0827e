package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.crafting.execution.CraftingSubmitResult;

import com.google.common.collect.ImmutableSet;

import git.chexson.chexsonsaeutils.blockentity.crafting.AE2ParallelCpuToolBlockEntity;
import git.chexson.chexsonsaeutils.crafting.CraftingContinuationMode;
import git.chexson.chexsonsaeutils.crafting.SourceCpuHandle;
import git.chexson.chexsonsaeutils.crafting.hostcpu.ParallelCpuHost;
import git.chexson.chexsonsaeutils.crafting.submit.CraftingContinuationSubmitBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The CPUs a parallel CPU host offers its grid: one idle CPU that takes new jobs, and one virtual CPU
 * per running job, so any number of jobs run side by side. AE2's crafting service lists them and
 * routes submissions for them here (the crafting service mixin calls the static methods below).
 */
public final class ParallelCraftingCpuCluster {
    private final ParallelCpuHost host;
    private final IActionSource source;
    private final ParallelCraftingCpuLogic logic = new ParallelCraftingCpuLogic(this);
    private final ParallelCraftingCPU idleCpu = new ParallelCraftingCPU(this, 0, null);
    private final List<ParallelCraftingCPU> activeCpus = new ArrayList<>();
    private int nextSerial = 1;

    public ParallelCraftingCpuCluster(ParallelCpuHost host) {
        this.host = host;
        this.source = IActionSource.ofMachine(host);
    }

    /** The CPU's own action source: what it takes from and gives to the network is done as the host. */
    public IActionSource source() {
        return source;
    }

    ParallelCpuHost host() {
        return host;
    }

    ParallelCraftingCpuLogic logic() {
        return logic;
    }

    /** The idle CPU first, then one per running job in the order they started. */
    public List<ParallelCraftingCPU> cpus() {
        List<ParallelCraftingCPU> cpus = new ArrayList<>(activeCpus.size() + 1);
        cpus.add(idleCpu);
        cpus.addAll(activeCpus);
        return cpus;
    }

    /**
     * Submits a complete plan. A plan with missing items starts only while the submission runs in a
     * continuation mode that allows it, as a partial job.
     */
    public ICraftingSubmitResult submitJob(IGrid grid, ICraftingPlan plan, @Nullable ICraftingRequester requester,
            IActionSource source, long tick) {
        if (plan.simulation()) {
            return CraftingContinuationSubmitBridge.current().allowsSimulationStart()
                    ? submitPartialJob(grid, plan, requester, source, tick)
                    : CraftingSubmitResult.INCOMPLETE_PLAN;
        }
        return start(grid, plan, requester, false);
    }

    /** Submits a plan that may miss items: the job takes what the network has and waits for the rest. */
    public ICraftingSubmitResult submitPartialJob(IGrid grid, ICraftingPlan plan, @Nullable ICraftingRequester requester,
            IActionSource source, long tick) {
        return start(grid, plan, requester, true);
    }

    private ICraftingSubmitResult start(IGrid grid, ICraftingPlan plan, @Nullable ICraftingRequester requester,
            boolean partial) {
        if (!host.canProcessParallelCpuJobs()) {
            return CraftingSubmitResult.noSuitableCpu(idleCpu);
        }
        return logic.submit(grid, plan, requester, partial);
    }

    void attach(ParallelExecutingCraftingJob job) {
        activeCpus.add(new ParallelCraftingCPU(this, nextSerial++, job));
        host.saveChanges();
    }

    void cancel(ParallelExecutingCraftingJob.Link link) {
        for (ParallelCraftingCPU cpu : activeCpus) {
            if (cpu.job() != null && cpu.job().link == link) {
                logic.cancel(cpu.job());
                host.saveChanges();
                return;
            }
        }
    }

    void changed() {
        host.saveChanges();
    }

    /** One server tick: every job works, and jobs that ended and hold nothing leave. */
    public void tick() {
        IGrid grid = host.getGrid();
        Level level = host.getLevel();
        if (grid == null || level == null || !host.isParallelCpuProviderActive()) {
            return;
        }
        for (ParallelCraftingCPU cpu : List.copyOf(activeCpus)) {
            if (logic.tick(cpu.job(), grid, level)) {
                activeCpus.remove(cpu);
                host.saveChanges();
            }
        }
    }

    /** Offers what enters the network to the jobs waiting for it, oldest first; returns what they took. */
    public long insert(AEKey what, long amount, Actionable mode) {
        long accepted = 0;
        for (ParallelCraftingCPU cpu : activeCpus) {
            if (accepted >= amount) {
                break;
            }
            accepted += logic.receive(cpu.job(), what, amount - accepted, mode);
        }
        return accepted;
    }

    @Nullable
    ParallelExecutingCraftingJob job(UUID craftingId) {
        for (ParallelCraftingCPU cpu : activeCpus) {
            if (cpu.job().craftingId().equals(craftingId) && !cpu.job().link.isCanceled() && !cpu.job().link.isDone()) {
                return cpu.job();
            }
        }
        return null;
    }

    public CompoundTag writeToNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("nextSerial", nextSerial);
        ListTag jobs = new ListTag();
        for (ParallelCraftingCPU cpu : activeCpus) {
            CompoundTag job = cpu.job().writeToNBT(registries);
            job.putInt("serial", cpu.serial());
            job.putBoolean("canceled", cpu.job().link.isCanceled());
            job.putBoolean("done", cpu.job().link.isDone());
            jobs.add(job);
        }
        tag.put("jobs", jobs);
        return tag;
    }

    public void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        activeCpus.clear();
        nextSerial = Math.max(1, tag.getInt("nextSerial"));
        ListTag jobs = tag.getList("jobs", Tag.TAG_COMPOUND);
        for (int index = 0; index < jobs.size(); index++) {
            CompoundTag saved = jobs.getCompound(index);
            var job = ParallelExecutingCraftingJob.readFromNBT(saved, registries, this::cancel, this::changed);
            // A job that had ended only has its stock left to return.
            if (saved.getBoolean("canceled")) {
                job.link.cancel();
            } else if (saved.getBoolean("done")) {
                job.link.markDone();
            }
            activeCpus.add(new ParallelCraftingCPU(this, saved.getInt("serial"), job));
        }
    }

    /** The clusters of the working parallel CPU hosts on a grid. */
    static List<ParallelCraftingCpuCluster> on(IGrid grid) {
        List<ParallelCraftingCpuCluster> clusters = new ArrayList<>();
        for (AE2ParallelCpuToolBlockEntity host : grid.getMachines(AE2ParallelCpuToolBlockEntity.class)) {
            if (host.canProcessParallelCpuJobs()) {
                clusters.add(host.getCluster());
            }
        }
        return clusters;
    }

    /** AE2's CPUs of the grid followed by the parallel ones. */
    public static ImmutableSet<ICraftingCPU> withParallelCpus(IGrid grid, ImmutableSet<ICraftingCPU> cpus) {
        var all = ImmutableSet.<ICraftingCPU>builder().addAll(cpus);
        for (ParallelCraftingCpuCluster cluster : on(grid)) {
            all.addAll(cluster.cpus());
        }
        return all.build();
    }

    /**
     * The result of a submission the parallel CPUs take, or null to leave it to AE2: a submission
     * aimed at a parallel CPU, and one aimed at no CPU with a plan that misses items while the
     * continuation mode lets it start, which only a parallel CPU can run.
     */
    @Nullable
    public static ICraftingSubmitResult routeSubmit(IGrid grid, ICraftingPlan plan, @Nullable ICraftingRequester requester,
            @Nullable ICraftingCPU target, IActionSource src) {
        if (target instanceof ParallelCraftingCPU parallel) {
            if (parallel.isBusy()) {
                return CraftingSubmitResult.CPU_BUSY;
            }
            return parallel.cluster().submitJob(grid, plan, requester, src, parallel.cluster().gameTime());
        }
        if (target == null && plan.simulation() && CraftingContinuationSubmitBridge.current().allowsSimulationStart()) {
            for (ParallelCraftingCpuCluster cluster : on(grid)) {
                return cluster.submitPartialJob(grid, plan, requester, src, cluster.gameTime());
            }
        }
        return null;
    }

    /** Submits a plan as a partial job, on the reserved CPU when it is a parallel one. */
    public static ICraftingSubmitResult submitContinuation(IGrid grid, ICraftingPlan plan,
            @Nullable ICraftingRequester requester, @Nullable ICraftingCPU reservedCpu, IActionSource src) {
        return CraftingContinuationSubmitBridge.withContinuationMode(CraftingContinuationMode.CONTINUE_WITH_MISSING, () -> {
            ICraftingSubmitResult routed = routeSubmit(grid, plan, requester,
                    reservedCpu instanceof ParallelCraftingCPU ? reservedCpu : null, src);
            return routed != null ? routed : CraftingSubmitResult.NO_CPU_FOUND;
        });
    }

    /** The running job with this crafting id on any parallel CPU of the grid. */
    @Nullable
    public static SourceCpuHandle findSourceCpu(IGrid grid, UUID craftingId) {
        for (ParallelCraftingCpuCluster cluster : on(grid)) {
            if (cluster.job(craftingId) != null) {
                return new ParallelActiveCpuHandle(cluster, craftingId);
            }
        }
        return null;
    }

    private long gameTime() {
        Level level = host.getLevel();
        return level == null ? 0L : level.getGameTime();
    }
}

package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;

import git.chexson.chexsonsaeutils.crafting.contract.CraftingCpuAmounts;
import git.chexson.chexsonsaeutils.crafting.contract.NativePartialSubmitPolicy;
import git.chexson.chexsonsaeutils.crafting.contract.WideRootCraftingCpu;

import java.util.Map;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One CPU of a parallel cluster as AE2 sees it: the cluster's idle CPU, which takes new jobs, or the
 * virtual CPU of one running job. Its storage is unbounded, and it takes wide and partial jobs.
 */
public final class ParallelCraftingCPU implements ICraftingCPU, WideRootCraftingCpu, NativePartialSubmitPolicy {
    private final ParallelCraftingCpuCluster cluster;
    private final int serial;
    @Nullable
    private final ParallelExecutingCraftingJob job;

    ParallelCraftingCPU(ParallelCraftingCpuCluster cluster, int serial, @Nullable ParallelExecutingCraftingJob job) {
        this.cluster = cluster;
        this.serial = serial;
        this.job = job;
    }

    public ParallelCraftingCpuCluster cluster() {
        return cluster;
    }

    /** Stable within the cluster: 0 is the idle CPU, each job's CPU keeps its number across saves. */
    public int serial() {
        return serial;
    }

    @Nullable
    ParallelExecutingCraftingJob job() {
        return job;
    }

    /** True for the CPU of a running job. */
    public boolean isActiveVirtualCpu() {
        return job != null;
    }

    /** What the job holds, awaits from its providers and has yet to push, exactly; empty when idle. */
    public CraftingCpuAmounts exactMenuAmounts() {
        return job == null ? new CraftingCpuAmounts(Map.of(), Map.of(), Map.of()) : cluster.logic().amounts(job);
    }

    @Override
    public boolean isBusy() {
        return job != null;
    }

    @Override
    public long getAvailableStorage() {
        return Long.MAX_VALUE;
    }

    @Override
    public int getCoProcessors() {
        return 0;
    }

    @Override
    @Nullable
    public Component getName() {
        return null;
    }

    @Override
    public CpuSelectionMode getSelectionMode() {
        return cluster.host().getSelectionMode();
    }

    /** The storage is unbounded, so any plan fits while the CPU is free, however many bytes it needs. */
    @Override
    public boolean canSubmitWideJob(ICraftingPlan plan) {
        return !isBusy();
    }

    @Override
    public boolean supportsNativePartialSubmit() {
        return true;
    }
}

package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.Ae2Amounts;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.SourceCpuHandle;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** A running job of a parallel cluster, found by its crafting id each time it is used. */
public final class ParallelActiveCpuHandle implements SourceCpuHandle {
    private final ParallelCraftingCpuCluster cluster;
    private final UUID craftingId;

    public ParallelActiveCpuHandle(ParallelCraftingCpuCluster cluster, UUID craftingId) {
        this.cluster = cluster;
        this.craftingId = craftingId;
    }

    @Override
    public boolean isActive() {
        return cluster.job(craftingId) != null;
    }

    @Override
    public UUID craftingId() {
        return craftingId;
    }

    /** How much of the key the job still waits for. */
    @Override
    public long getRequestedAmount(@Nullable AEKey what) {
        var job = cluster.job(craftingId);
        return job == null || what == null ? 0 : Ae2Amounts.toLong(PlanAmount.of(job.waitingFor.getExact(what)));
    }

    /** The job takes what it waits for; nothing once it has ended. */
    @Override
    public long insert(@Nullable AEKey what, long amount, Actionable mode, IActionSource src) {
        var job = cluster.job(craftingId);
        return job == null || what == null ? 0 : cluster.logic().receive(job, what, amount, mode);
    }
}

// Stand-in for AE2's appeng.me.cluster.implementations.CraftingCPUCluster: a crafting CPU of one storage size that
// takes one job at a time and is busy while it holds it. Executing the job is AE2's own work and is not rebuilt.
package appeng.me.cluster.implementations;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingSubmitResult;

import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class CraftingCPUCluster implements ICraftingCPU {
    private final long storage;
    private @Nullable ICraftingPlan job;

    public CraftingCPUCluster(long storage) {
        this.storage = storage;
    }

    /** Takes the job; the link it answers ends the job when cancelled. */
    public ICraftingSubmitResult submitJob(ICraftingPlan plan) {
        job = plan;
        return CraftingSubmitResult.successful(new CraftingLink(UUID.randomUUID(), () -> {
            if (job == plan) job = null;
        }));
    }

    /** The job this CPU holds, if any. */
    public @Nullable ICraftingPlan getJob() {
        return job;
    }

    @Override
    public boolean isBusy() {
        return job != null;
    }

    @Override
    public long getAvailableStorage() {
        return storage;
    }

    @Override
    public int getCoProcessors() {
        return 0;
    }

    @Override
    public @Nullable Component getName() {
        return null;
    }

    @Override
    public CpuSelectionMode getSelectionMode() {
        return CpuSelectionMode.ANY;
    }
}

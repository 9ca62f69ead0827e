/*
 * Owns one parallel CPU cluster, ticks it from serverTick and saves it under its own key. The
 * constructor registers the entity as a storage provider, so the grid calls mountInventories and
 * mounts the returns storage at the highest int priority. Inserts tagged with this entity as their
 * machine are refused, leaving them to the next storage; everything else goes to the cluster. The
 * cluster only processes jobs while the node is active and the compatibility config enables the
 * feature.
 */
package git.chexson.chexsonsaeutils.blockentity.crafting;

import appeng.api.config.Actionable;
import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.hostcpu.ParallelCpuHost;
import git.chexson.chexsonsaeutils.crafting.parallelcpu.ParallelCraftingCpuCluster;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Hosts a parallel crafting CPU on its grid. What providers return to the network passes a storage
 * this block mounts above all others, so the jobs take the returns they wait for before any cell does.
 */
public class AE2ParallelCpuToolBlockEntity extends AENetworkedBlockEntity implements ParallelCpuHost, IStorageProvider {
    /**
     * Key under which the cluster's state is written and read back.
     */
    private static final String NBT_CLUSTER = "parallelCpu";

    /**
     * The cluster is given this entity as its host and calls back into it for the grid, the
     * selection mode and whether jobs may run.
     */
    private final ParallelCraftingCpuCluster cluster = new ParallelCraftingCpuCluster(this);
    private final MEStorage returns = new MEStorage() {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // The CPU's own deliveries and returns pass through to the cells.
            if (source.machine().orElse(null) == AE2ParallelCpuToolBlockEntity.this) {
                // Accepting 0 makes the grid try lower-priority storage next, so the CPU's own
                // outputs reach the cells.
                return 0;
            }
            // The cluster returns how much it accepted; anything it does not take falls through to
            // the cells.
            return cluster.insert(what, amount, mode);
        }

        @Override
        public Component getDescription() {
            return Component.translatable(getBlockState().getBlock().getDescriptionId());
        }
    };

    public AE2ParallelCpuToolBlockEntity(BlockPos pos, BlockState state) {
        super(ChexsonsaeutilsContent.AE2_PARALLEL_CPU_TOOL_BLOCK_ENTITY.get(), pos, state);
        // Without this service the grid would never ask the entity to mount the returns storage.
        getMainNode().addService(IStorageProvider.class, this);
    }

    public ParallelCraftingCpuCluster getCluster() {
        return cluster;
    }

    public void serverTick() {
        cluster.tick();
    }

    @Override
    public void mountInventories(IStorageMounts storageMounts) {
        // Integer.MAX_VALUE places this storage ahead of any cell, whatever priority the cells are
        // given.
        storageMounts.mount(returns, Integer.MAX_VALUE);
    }

    @Override
    @Nullable
    public IGrid getGrid() {
        return getMainNode().getGrid();
    }

    @Override
    public CpuSelectionMode getSelectionMode() {
        // ANY lets crafting requests from both players and automation be placed on this CPU.
        return CpuSelectionMode.ANY;
    }

    @Override
    public boolean isParallelCpuProviderActive() {
        return getMainNode().isActive();
    }

    @Override
    public boolean canProcessParallelCpuJobs() {
        // Both conditions are checked on every call, so switching the config off stops the CPU
        // from taking jobs even while its node stays active.
        return isParallelCpuProviderActive() && ChexsonsaeutilsCompatibilityConfig.featureEnabled(
                ChexsonsaeutilsCompatibilityConfig.PARALLEL_CRAFTING_CPU_ENABLED, "parallelCraftingCpuEnabled");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The cluster's state is written after the base data, under its own key.
        tag.put(NBT_CLUSTER, cluster.writeToNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key yields an empty compound, so a block saved without cluster data still
        // loads.
        cluster.readFromNBT(tag.getCompound(NBT_CLUSTER), registries);
    }
}

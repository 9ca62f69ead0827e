// Stand-in for Useless Mod's com.sorrowmist.useless.content.blockentities.multiblock.MultiblockAlloyFurnaceCoreBlockEntity:
// the core of a multiblock alloy furnace on an AE2 grid. It runs up to four tasks at once, each finishing on its next
// tick, and takes whole BigInteger batches: a batch reports to the CPU adapter it was bound to, which may claim its
// outputs when it finishes. The rest waits in the furnace's output buffer, which puts one long-sized step of each key
// into the grid's storage per tick.
package com.sorrowmist.useless.content.blockentities.multiblock;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerBatch;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerCapacity;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerOutput;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerTarget;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerBatchContext;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerBatchResult;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuAdapter;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuAdapters;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuBinding;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MultiblockAlloyFurnaceCoreBlockEntity extends AENetworkedBlockEntity implements AlloyFurnaceBigIntegerTarget {
    private static final int TASKS = 4;
    private final List<Runnable> running = new ArrayList<>();
    private final Map<AEKey, BigInteger> outputBuffer = new LinkedHashMap<>();

    public MultiblockAlloyFurnaceCoreBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MultiblockAlloyFurnaceCoreBlockEntity core) {
        List<Runnable> finished = List.copyOf(core.running);
        core.running.clear();
        finished.forEach(Runnable::run);
        core.exportOutputs();
    }

    public @Nullable IGrid getAeGrid() {
        return getMainNode().getGrid();
    }

    public int getMaxAETaskCount() {
        return TASKS;
    }

    public int getRemainingAETaskCount(boolean simulate) {
        return TASKS - running.size();
    }

    /** Starts a task that finishes on the next tick; false when every task slot is in use. */
    protected boolean start(Runnable finish) {
        if (isThrottled()) return false;
        running.add(finish);
        return true;
    }

    /** Puts outputs into the output buffer. */
    protected void store(AEKey what, BigInteger amount) {
        if (amount.signum() > 0) outputBuffer.merge(what, amount, BigInteger::add);
    }

    private void exportOutputs() {
        IGrid grid = getAeGrid();
        if (grid == null) return;
        for (AEKey what : List.copyOf(outputBuffer.keySet())) {
            BigInteger held = outputBuffer.get(what);
            long chunk = held.min(BigInteger.valueOf(Long.MAX_VALUE)).longValue();
            long inserted = grid.getStorageService().getInventory().insert(what, chunk, Actionable.MODULATE, IActionSource.empty());
            BigInteger left = held.subtract(BigInteger.valueOf(Math.max(0, inserted)));
            if (left.signum() > 0) outputBuffer.put(what, left);
            else outputBuffer.remove(what);
        }
    }

    @Override
    public String machineIdentity() {
        BlockPos pos = getBlockPos();
        return getLevel().dimension().location() + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    @Override
    public boolean isThrottled() {
        return getRemainingAETaskCount(true) <= 0;
    }

    @Override
    public AlloyFurnaceBigIntegerCapacity capacity(IPatternDetails pattern, KeyCounter[] unitPrototype, BigInteger requested) {
        return isThrottled() ? new AlloyFurnaceBigIntegerCapacity(BigInteger.ZERO, "busy")
                : new AlloyFurnaceBigIntegerCapacity(requested, "ready");
    }

    @Override
    public @Nullable AlloyFurnaceBigIntegerBatch admit(IPatternDetails pattern, KeyCounter[] unitPrototype, BigInteger requested,
            AlloyFurnaceBigIntegerCpuBinding binding) {
        if (isThrottled() || requested.signum() <= 0) return null;
        List<AlloyFurnaceBigIntegerOutput> planned = new ArrayList<>();
        for (GenericStack output : pattern.getOutputs()) {
            planned.add(new AlloyFurnaceBigIntegerOutput(output.what(), BigInteger.valueOf(output.amount()).multiply(requested)));
        }
        var context = new AlloyFurnaceBigIntegerBatchContext(UUID.randomUUID(), machineIdentity(), pattern, requested,
                List.copyOf(planned), binding.cpuToken());
        AlloyFurnaceBigIntegerCpuAdapter adapter = AlloyFurnaceBigIntegerCpuAdapters.get(binding.adapterId());
        return new AlloyFurnaceBigIntegerBatch() {
            private boolean committed;

            @Override
            public BigInteger count() {
                return requested;
            }

            @Override
            public boolean commit(KeyCounter[] prototype) {
                committed = start(() -> finish(adapter, context));
                if (committed && adapter != null) adapter.onBatchAdmitted(context);
                return committed;
            }

            @Override
            public boolean hasTransferredInputOwnership() {
                return committed;
            }
        };
    }

    private void finish(@Nullable AlloyFurnaceBigIntegerCpuAdapter adapter, AlloyFurnaceBigIntegerBatchContext context) {
        List<AlloyFurnaceBigIntegerOutput> outputs = context.plannedOutputs();
        Map<AEKey, BigInteger> claimed = adapter == null ? Map.of() : adapter.claimOutputs(context, outputs);
        for (AlloyFurnaceBigIntegerOutput output : outputs) {
            store(output.what(), output.amount().subtract(claimed.getOrDefault(output.what(), BigInteger.ZERO)));
        }
        if (adapter != null) {
            adapter.onBatchOutputs(context, outputs);
            adapter.onBatchFinished(context, AlloyFurnaceBigIntegerBatchResult.SUCCESS);
        }
    }
}

package git.chexson.chexsonsaeutils.crafting.parallelcpu;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideCraftingInventory;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.crafting.recursive.RingSeedLedger;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * One job on a parallel crafting CPU: the stock it holds, the firings left per pattern, the returns it
 * waits for, what it still misses from the network, and how much of the final output it still owes.
 * Amounts are exact; the job's logic lives in {@link ParallelCraftingCpuLogic}.
 */
public final class ParallelExecutingCraftingJob {
    /** Firings of one pattern that are still to be pushed. */
    public static final class TaskProgress {
        private BigInteger remaining;

        TaskProgress(BigInteger remaining) {
            this.remaining = remaining.max(BigInteger.ZERO);
        }

        public PlanAmount exactRemaining() {
            return PlanAmount.of(remaining);
        }

        /** Takes pushed firings off; the count never drops below zero. */
        void fired(BigInteger firings) {
            remaining = remaining.subtract(firings).max(BigInteger.ZERO);
        }

        boolean done() {
            return remaining.signum() <= 0;
        }
    }

    /** The tie between the job and whoever asked for it; cancelling it cancels the job. */
    public static final class Link implements ICraftingLink {
        private final UUID craftingId;
        private final Consumer<Link> onCancel;
        private boolean canceled;
        private boolean done;

        Link(UUID craftingId, Consumer<Link> onCancel) {
            this.craftingId = craftingId;
            this.onCancel = onCancel;
        }

        public UUID getCraftingID() {
            return craftingId;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public void cancel() {
            // A finished or already cancelled job ignores a late cancel.
            if (canceled || done) {
                return;
            }
            canceled = true;
            onCancel.accept(this);
        }

        void markDone() {
            done = true;
        }
    }

    final Link link;
    final AEKey finalOutput;
    /** The part of the final output not yet delivered. */
    BigInteger remainingOutput;
    @Nullable
    ICraftingRequester requester;
    final WideCraftingInventory inventory;
    /** Execution order is the plan's pattern order. */
    final Map<IPatternDetails, TaskProgress> tasks = new LinkedHashMap<>();
    /** Outputs and container remainders of pushed batches that have not come back yet. */
    final WideKeyCounter waitingFor = new WideKeyCounter();
    /** Materials the plan lacked at submit, taken from the network once they are there. */
    final WideKeyCounter missing = new WideKeyCounter();
    final MaterialAllocationImpl allocation = new MaterialAllocationImpl();
    final BatchObligationLedger obligations = new BatchObligationLedger();
    final Set<AEKey> unboundedKeys = new LinkedHashSet<>();
    final RingSeedLedger<TaskProgress> ringSeeds;
    /** Tasks read back from NBT, kept until the grid offers their patterns again. */
    @Nullable
    private ListTag unresolvedTasks;

    ParallelExecutingCraftingJob(UUID craftingId, AEKey finalOutput, BigInteger outputAmount, Consumer<Link> onCancel,
            Runnable onChange) {
        this.link = new Link(craftingId, onCancel);
        this.finalOutput = finalOutput;
        this.remainingOutput = outputAmount;
        this.inventory = new WideCraftingInventory(what -> onChange.run());
        this.ringSeeds = new RingSeedLedger<>(tasks, TaskProgress::exactRemaining, obligations::pendingFiringsWide);
    }

    UUID craftingId() {
        return link.getCraftingID();
    }

    /** Every task pushed, every obligation paid, every return in and nothing missing. */
    boolean finished() {
        for (TaskProgress task : tasks.values()) {
            if (!task.done()) {
                return false;
            }
        }
        return unresolvedTasks == null && !obligations.hasAnyPending() && waitingFor.isEmpty() && missing.isEmpty();
    }

    static void subtract(WideKeyCounter counter, AEKey key, BigInteger amount) {
        BigInteger left = counter.getExact(key).subtract(amount);
        if (left.signum() <= 0) {
            counter.remove(key);
        } else {
            counter.setExact(key, left);
        }
    }

    CompoundTag writeToNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("craftingId", craftingId());
        tag.put("finalOutput", finalOutput.toTagGeneric(registries));
        tag.putByteArray("remainingOutput", remainingOutput.toByteArray());
        tag.put("inventory", inventory.writeToNBT(registries));
        tag.put("waitingFor", writeCounter(waitingFor, registries));
        tag.put("missing", writeCounter(missing, registries));
        ListTag unbounded = new ListTag();
        for (AEKey key : unboundedKeys) {
            unbounded.add(key.toTagGeneric(registries));
        }
        tag.put("unbounded", unbounded);
        if (unresolvedTasks != null) {
            tag.put("tasks", unresolvedTasks);
            return tag;
        }
        ListTag taskList = new ListTag();
        for (var entry : tasks.entrySet()) {
            CompoundTag item = new CompoundTag();
            item.put("pattern", entry.getKey().getDefinition().toTagGeneric(registries));
            item.putByteArray("remaining", entry.getValue().remaining.toByteArray());
            BatchObligationLedger.writeEntry(item, obligations.pendingFirings(entry.getKey()));
            item.put("allocation", allocation.writePatternToNBT(entry.getKey(), registries));
            taskList.add(item);
        }
        tag.put("tasks", taskList);
        return tag;
    }

    static ParallelExecutingCraftingJob readFromNBT(CompoundTag tag, HolderLookup.Provider registries,
            Consumer<Link> onCancel, Runnable onChange) {
        AEKey output = AEKey.fromTagGeneric(registries, tag.getCompound("finalOutput"));
        if (output == null) {
            throw new IllegalArgumentException("并行 CPU 作业存档的最终产物无效");
        }
        var job = new ParallelExecutingCraftingJob(tag.getUUID("craftingId"), output,
                new BigInteger(tag.getByteArray("remainingOutput")), onCancel, onChange);
        job.inventory.readFromNBT(tag.getList("inventory", Tag.TAG_COMPOUND), registries);
        readCounter(job.waitingFor, tag.getList("waitingFor", Tag.TAG_COMPOUND), registries);
        readCounter(job.missing, tag.getList("missing", Tag.TAG_COMPOUND), registries);
        ListTag unbounded = tag.getList("unbounded", Tag.TAG_COMPOUND);
        for (int index = 0; index < unbounded.size(); index++) {
            AEKey key = AEKey.fromTagGeneric(registries, unbounded.getCompound(index));
            if (key != null) {
                job.unboundedKeys.add(key);
            }
        }
        // Patterns are found again by their definition once the grid offers them.
        job.unresolvedTasks = tag.getList("tasks", Tag.TAG_COMPOUND);
        return job;
    }

    /**
     * Rebuilds the tasks read from NBT from the patterns the grid offers, by definition. Returns
     * false, keeping them unresolved, while any of their patterns is not offered.
     */
    boolean resolveTasks(Function<AEItemKey, @Nullable IPatternDetails> patterns, HolderLookup.Provider registries) {
        if (unresolvedTasks == null) {
            return true;
        }
        Map<IPatternDetails, CompoundTag> resolved = new LinkedHashMap<>();
        for (int index = 0; index < unresolvedTasks.size(); index++) {
            CompoundTag item = unresolvedTasks.getCompound(index);
            IPatternDetails pattern = AEKey.fromTagGeneric(registries, item.getCompound("pattern"))
                    instanceof AEItemKey definition ? patterns.apply(definition) : null;
            if (pattern == null) {
                return false;
            }
            resolved.put(pattern, item);
        }
        for (var entry : resolved.entrySet()) {
            CompoundTag item = entry.getValue();
            tasks.put(entry.getKey(), new TaskProgress(new BigInteger(item.getByteArray("remaining"))));
            obligations.incur(entry.getKey(), BatchObligationLedger.readEntry(item));
            allocation.readPatternFromNBT(entry.getKey(), item.getCompound("allocation"), registries);
        }
        unresolvedTasks = null;
        return true;
    }

    private static ListTag writeCounter(WideKeyCounter counter, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (AEKey key : counter.keys()) {
            CompoundTag row = key.toTagGeneric(registries);
            row.putByteArray("amount", counter.getExact(key).toByteArray());
            list.add(row);
        }
        return list;
    }

    private static void readCounter(WideKeyCounter counter, ListTag list, HolderLookup.Provider registries) {
        for (int index = 0; index < list.size(); index++) {
            CompoundTag row = list.getCompound(index);
            AEKey key = AEKey.fromTagGeneric(registries, row);
            if (key != null) {
                counter.setExact(key, new BigInteger(row.getByteArray("amount")));
            }
        }
    }
}

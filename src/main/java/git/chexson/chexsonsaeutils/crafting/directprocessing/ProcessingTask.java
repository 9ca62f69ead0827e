/*
 * Holds one pending processing job: a pattern item, the selected inputs, outputs for one
 * execution, a tick countdown and an execution count. The compile methods check received inputs or
 * an explicit batch against a recipe signature and return null whenever the check fails. After
 * construction, callers invoke advance repeatedly until isReadyToComplete holds, then
 * buildOutputPayload multiplies the per-execution outputs by the execution count. writeToTag and
 * readFromTag round-trip the state through NBT, and missing tick or count fields fall back to
 * defaults.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class ProcessingTask {
    private static final Logger LOG = LogUtils.getLogger();
    private static final String NBT_PATTERN = "pattern";
    private static final String NBT_INPUTS = "inputs";
    private static final String NBT_OUTPUTS = "outputs";
    private static final String NBT_TOTAL_TICKS = "totalTicks";
    private static final String NBT_REMAINING_TICKS = "remainingTicks";
    private static final String NBT_EXECUTION_COUNT = "executionCount";
    private static final String NBT_SOURCE_CRAFTING_ID = "sourceCraftingId";

    private final ItemStack patternDefinition;
    private final List<GenericStack> selectedInputs;
    private final List<GenericStack> outputsPerExecution;
    private final long totalTicks;
    private long executionCount;
    private long remainingTicks;
    @Nullable
    private UUID sourceCraftingId;

    public ProcessingTask(
            ItemStack patternDefinition,
            List<GenericStack> selectedInputs,
            List<GenericStack> outputsPerExecution,
            long totalTicks,
            long remainingTicks,
            long executionCount) {

        // The constructor clamps its numbers: totalTicks is at least 1, remainingTicks is never
        // negative and executionCount is at least 1. A null pattern becomes the empty stack and
        // null lists become empty, so later methods need no null checks on these fields.
        this.patternDefinition = (patternDefinition == null)
                ? ItemStack.EMPTY
                : patternDefinition.copy();
        this.selectedInputs = List.copyOf(selectedInputs == null ? List.of() : selectedInputs);
        this.outputsPerExecution = List.copyOf(outputsPerExecution == null ? List.of() : outputsPerExecution);
        this.totalTicks = Math.max(1L, totalTicks);
        this.remainingTicks = Math.max(0L, remainingTicks);
        this.executionCount = normalizeExecutionCount(executionCount);
        this.sourceCraftingId = null;
    }

    @Nullable
    public static ProcessingTask compile(IPatternDetails pattern, RecipeSignature signature, KeyCounter[] inputHolder, int totalTicks) {
        // Any null argument, or any null holder inside inputHolder, makes the whole compile fail
        // with null rather than throw.
        if (pattern == null || signature == null || inputHolder == null) return null;

        List<GenericStack> received = collectReceivedInputs(inputHolder);
        List<RecipeSignatureInput> patternInputs = DirectProcessingStackSupport.patternInputs(pattern, signature);
        List<GenericStack> outputsPerExecution = DirectProcessingStackSupport.normalizeStacks(signature.outputs());
        if (received.isEmpty() || patternInputs.isEmpty() || outputsPerExecution.isEmpty()) return null;

        // recipesPerPattern relates the pattern's inputs to one signature recipe. patternCount
        // relates the received inputs to the pattern. A null from either step means the amounts do
        // not line up, and the task is rejected.
        Long recipesPerPattern = DirectProcessingStackSupport.deriveExecutionCount(patternInputs, signature.inputs());
        Long patternCount = DirectProcessingStackSupport.deriveExecutionCount(
                DirectProcessingStackSupport.toSignatureInputs(received), patternInputs);
        if (recipesPerPattern == null || patternCount == null) return null;

        List<GenericStack> patternOutputs = DirectProcessingStackSupport.scaleStacks(outputsPerExecution, recipesPerPattern);
        // The signature outputs, scaled by recipesPerPattern, must equal the pattern's declared
        // outputs. Otherwise this signature does not describe the pattern.
        if (patternOutputs.isEmpty() || !DirectProcessingStackSupport.stacksEqual(pattern.getOutputs(), patternOutputs)) return null;

        // Executions multiply both factors, but ticks scale only with patternCount. For example,
        // with recipesPerPattern 2, patternCount 3 and totalTicks 20, the task runs 6 executions
        // over 60 ticks.
        long executionCount = DirectProcessingStackSupport.multiplyOrZero(recipesPerPattern, patternCount);
        long ticks = DirectProcessingStackSupport.multiplyOrZero(Math.max(1L, totalTicks), patternCount);
        if (executionCount <= 0 || ticks <= 0) return null;
        // This rejects a task whose final payload would overflow, before any inputs are committed
        // to it.
        if (DirectProcessingStackSupport.scaleStacks(outputsPerExecution, executionCount).isEmpty()) return null;

        // The task stores the signature's per-recipe inputs rather than the received amounts.
        // Outputs stay per execution, and the countdown starts full.
        return new ProcessingTask(pattern.getDefinition().toStack(),
                DirectProcessingStackSupport.toGenericStacks(signature.inputs()),
                outputsPerExecution, ticks, ticks, executionCount);
    }

    @Nullable
    public static ProcessingTask compile(PatternCompatibility compatibility, KeyCounter[] holders, int ticks) {
        // Signatures are tried in their listed order, and the first one that compiles wins.
        for (RecipeSignature signature : compatibility.signatures()) {
            ProcessingTask task = compile(compatibility.pattern(), signature, holders, ticks);
            if (task != null) return task;
        }
        return null;
    }

    @Nullable
    public static ProcessingTask compileNeoEcoBatch(IPatternDetails pattern, RecipeSignature signature,
                                                    List<GenericStack> inputsPerExecution, List<GenericStack> outputsPerExecution,
                                                    List<GenericStack> remaindersPerExecution, long count, int totalTicks,
                                                    UUID sourceCraftingId) {
        // Unlike compile, the caller supplies explicit per-execution lists and a count, and the
        // task must carry a source crafting id.
        if (pattern == null || signature == null || sourceCraftingId == null || count <= 0L) return null;

        List<GenericStack> normalizedInputs = DirectProcessingStackSupport.normalizeStacks(inputsPerExecution);
        List<GenericStack> normalizedOutputs = DirectProcessingStackSupport.normalizeStacks(outputsPerExecution);
        // recipeScale is found from the outputs. The supplied inputs must then equal the signature
        // inputs scaled by that same factor, which keeps both sides of the batch at one scale.
        Long recipeScale = DirectProcessingStackSupport.deriveExecutionCountFromStacks(normalizedOutputs, signature.outputs());
        if (recipeScale == null) return null;
        List<GenericStack> expectedInputs = DirectProcessingStackSupport.scaleStacks(
                DirectProcessingStackSupport.toGenericStacks(signature.inputs()), recipeScale);
        if (expectedInputs.isEmpty() || !DirectProcessingStackSupport.stacksEqual(normalizedInputs, expectedInputs)) return null;

        // Remainders are merged into the output payload, so completing the task returns them
        // together with the products.
        List<GenericStack> payloadPerExecution = mergeBatchPayload(normalizedOutputs, remaindersPerExecution);
        long executionCount = count;
        long ticksPerExecution = Math.max(1L, totalTicks);
        // The division guard rejects any count whose tick product would overflow before the
        // multiplication below. Here time scales per execution: with 20 ticks and a count of 5,
        // the task runs 100 ticks.
        if (normalizedInputs.isEmpty() || payloadPerExecution == null || payloadPerExecution.isEmpty()
                || executionCount > Long.MAX_VALUE / ticksPerExecution
                || DirectProcessingStackSupport.scaleStacks(payloadPerExecution, executionCount).isEmpty()) return null;

        long scaledTicks = ticksPerExecution * executionCount;
        ProcessingTask task = new ProcessingTask(pattern.getDefinition().toStack(), normalizedInputs,
                payloadPerExecution, scaledTicks, scaledTicks, executionCount);
        // The constructor always leaves the id null, so it is set here after construction.
        task.setSourceCraftingId(sourceCraftingId);
        return task;
    }

    @Nullable
    private static List<GenericStack> mergeBatchPayload(List<GenericStack> outputs, List<GenericStack> remainders) {
        // A LinkedHashMap keeps keys in first-seen order while summing duplicates. For example, 3
        // of a key in outputs and 1 in remainders give one stack of 4.
        Map<AEKey, Long> merged = new LinkedHashMap<>();
        List<GenericStack> payload = new ArrayList<>(outputs);
        if (remainders != null) payload.addAll(remainders);
        for (GenericStack stack : payload) {
            if (stack == null || stack.what() == null || stack.amount() <= 0L) continue;
            long previous = merged.getOrDefault(stack.what(), 0L);
            // An overflowing sum returns null, which makes compileNeoEcoBatch reject the whole
            // batch.
            if (previous > Long.MAX_VALUE - stack.amount()) return null;
            merged.put(stack.what(), previous + stack.amount());
        }
        return merged.entrySet().stream().map(entry -> new GenericStack(entry.getKey(), entry.getValue())).toList();
    }

    /**
     * Sums the amounts per key across all holders, so the same key split over several slots counts
     * once.
     */
    private static List<GenericStack> collectReceivedInputs(KeyCounter[] holders) {
        Map<AEKey, Long> amounts = new LinkedHashMap<>();
        for (KeyCounter holder : holders) {
            // A null holder or a bad amount yields an empty list, and compile treats an empty list
            // as failure.
            if (holder == null) return List.of();
            for (Object2LongMap.Entry<AEKey> entry : holder) {
                long amount = entry.getLongValue();
                if (amount == 0L) continue;
                long previous = amounts.getOrDefault(entry.getKey(), 0L);
                if (amount < 0L || previous > Long.MAX_VALUE - amount) {
                    LOG.warn("Direct processing received input amount is invalid or overflows for {}", entry.getKey());
                    return List.of();
                }
                amounts.put(entry.getKey(), previous + amount);
            }
        }
        return amounts.entrySet().stream().map(entry -> new GenericStack(entry.getKey(), entry.getValue())).toList();
    }

    public void advance(int workUnits) {
        // Every call consumes at least one tick, even for zero or negative work. The result is
        // floored at zero, so with 3 ticks remaining, advance(5) leaves 0.
        remainingTicks = Math.max(0L, remainingTicks - Math.max(1, workUnits));
    }

    public boolean isReadyToComplete() {
        return remainingTicks <= 0L;
    }

    public List<GenericStack> buildOutputPayload() {
        List<GenericStack> payload = new ArrayList<>();
        for (GenericStack output : outputsPerExecution) {
            if (output == null || output.amount() <= 0L) continue;
            // For example, 2 dust per execution with 6 executions gives 12. If any entry
            // overflows, the whole payload becomes empty rather than a partial result.
            long amount = multiplyOrZero(output.amount(), executionCount);
            if (amount <= 0L) return List.of();
            payload.add(new GenericStack(output.what(), amount));
        }
        return List.copyOf(payload);
    }

    public ItemStack patternDefinition() {
        return patternDefinition;
    }

    public long executionCount() {
        return executionCount;
    }

    @Nullable
    public UUID sourceCraftingId() {
        return sourceCraftingId;
    }

    public void setSourceCraftingId(@Nullable UUID sourceCraftingId) {
        this.sourceCraftingId = sourceCraftingId;
    }

    public CompoundTag writeToTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put(NBT_PATTERN, this.patternDefinition.saveOptional(registries));
        tag.put(NBT_INPUTS, writeStacks(registries, this.selectedInputs));
        tag.put(NBT_OUTPUTS, writeStacks(registries, this.outputsPerExecution));
        tag.putLong(NBT_TOTAL_TICKS, this.totalTicks);
        tag.putLong(NBT_REMAINING_TICKS, this.remainingTicks);
        tag.putLong(NBT_EXECUTION_COUNT, this.executionCount);
        // The id is written only when it is present, and readFromTag restores it only if the key
        // exists.
        if (this.sourceCraftingId != null) {
            tag.putUUID(NBT_SOURCE_CRAFTING_ID, this.sourceCraftingId);
        }
        return tag;
    }

    @Nullable
    public static ProcessingTask readFromTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null || tag.isEmpty()) return null;
        // Aggregated pipeline tasks are no longer supported and must not load as plain batches.
        if (tag.contains("pipelineSteps")) {
            LOG.error("发现已废弃的聚合流水任务，拒绝将其载入为普通批处理；请先使用旧版本结清任务");
            throw new IllegalStateException("存档含已废弃的聚合流水任务");
        }
        // A tag without a pattern, inputs or outputs loads as null rather than as a hollow task.
        ItemStack patternDefinition = ItemStack.parseOptional(registries, tag.getCompound(NBT_PATTERN));
        List<GenericStack> inputs = readStacks(registries, tag.getList(NBT_INPUTS, Tag.TAG_COMPOUND));
        List<GenericStack> outputs = readStacks(registries, tag.getList(NBT_OUTPUTS, Tag.TAG_COMPOUND));
        if (patternDefinition.isEmpty() || inputs.isEmpty() || outputs.isEmpty()) return null;
        // Missing fields default to 1 total tick, remaining equal to total and 1 execution. The
        // constructor then clamps whatever values were read.
        long totalTicks = tag.contains(NBT_TOTAL_TICKS) ? tag.getLong(NBT_TOTAL_TICKS) : 1L;
        long remainingTicks = tag.contains(NBT_REMAINING_TICKS) ? tag.getLong(NBT_REMAINING_TICKS) : totalTicks;
        long executionCount = tag.contains(NBT_EXECUTION_COUNT) ? tag.getLong(NBT_EXECUTION_COUNT) : 1L;
        ProcessingTask task = new ProcessingTask(patternDefinition, inputs, outputs, totalTicks, remainingTicks,
                executionCount);
        if (tag.contains(NBT_SOURCE_CRAFTING_ID)) {
            task.setSourceCraftingId(tag.getUUID(NBT_SOURCE_CRAFTING_ID));
        }
        return task;
    }

    private static long normalizeExecutionCount(long executionCount) {
        return Math.max(1L, executionCount);
    }

    /**
     * Returns 0 for non-positive operands or on overflow. Callers treat 0 as failure, not as an
     * empty amount.
     */
    private static long multiplyOrZero(long amount, long count) {
        if (amount <= 0L || count <= 0L) return 0L;
        if (amount > Long.MAX_VALUE / count) {
            LOG.warn("Processing output amount {} x {} overflows long: payload dropped", amount, count);
            return 0L;
        }
        return amount * count;
    }

    private static ListTag writeStacks(HolderLookup.Provider registries, List<GenericStack> stacks) {
        ListTag tag = new ListTag();
        for (GenericStack stack : stacks) {
            // Null stacks are skipped, so a saved list may be shorter than the in-memory one.
            if (stack != null) tag.add(GenericStack.writeTag(registries, stack));
        }
        return tag;
    }

    private static List<GenericStack> readStacks(HolderLookup.Provider registries, ListTag tag) {
        List<GenericStack> stacks = new ArrayList<>();
        for (Tag entry : tag) {
            // Entries that are not compounds, and stacks that fail to read, are dropped silently.
            if (!(entry instanceof CompoundTag stackTag)) continue;
            GenericStack stack = GenericStack.readTag(registries, stackTag);
            if (stack != null) stacks.add(stack);
        }
        return List.copyOf(stacks);
    }
}

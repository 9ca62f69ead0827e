/*
 * Connects an AE grid to the alloy furnace BigInteger crafting API and routes that API's batch
 * callbacks back to a UselessBigIntegerReceipt. findMachines wraps each target the API finds on a
 * grid as a Machine, whose admit call binds the caller's receipt under CPU_ADAPTER_ID.
 * registerCpuAdapter registers ParallelCpuReceiptAdapter under that same id, and its callbacks
 * read the receipt back out of the context's cpu token. Those callbacks record planned outputs,
 * claim outputs against the core's grid, compare declared and reported outputs, and deliver the
 * terminal outcome. Core block entities are found again by parsing the machine identity string.
 */
package git.chexson.chexsonsaeutils.integration.uselessmod;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.mojang.logging.LogUtils;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerApi;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerBatch;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerCapacity;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerOutput;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerProvider;
import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerTarget;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerBatchContext;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerBatchResult;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuAdapter;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuAdapters;
import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuBinding;
import com.sorrowmist.useless.content.blockentities.multiblock.MultiblockAlloyFurnaceCoreBlockEntity;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchTerminalLedger;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

final class UselessBigIntegerApiBridge {
    /**
     * Identifies this adapter in two places, the binding built in admit and the registration in
     * registerCpuAdapter, so both must use this same value for callbacks to line up.
     */
    static final ResourceLocation CPU_ADAPTER_ID =
            ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "parallel_cpu_bigint");

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Created on the first registerCpuAdapter call and reused afterwards, so repeated
     * registrations hand over one instance.
     */
    @Nullable
    private static AlloyFurnaceBigIntegerCpuAdapter receiptAdapter;

    /**
     * A cache that stays null until the API returns a non-empty set; volatile so a set stored by
     * one thread is seen by others without locking.
     */
    @Nullable
    private static volatile Set<ResourceLocation> acceptedPatternKinds;

    /** 队列深度读数的取值上界（相对 getMaxAETaskCount() 的倍数）。 */
    private static final int OUTPUT_QUEUE_CAP_MULTIPLIER = 8;

    private UselessBigIntegerApiBridge() {
    }

    /**
     * The availability check runs first, so the instanceof test is reached only when the API
     * reports itself available.
     */
    static boolean isBigIntegerProvider(@Nullable Object candidate) {
        return UselessBigIntegerBatchClient.apiAvailable()
                && candidate instanceof AlloyFurnaceBigIntegerProvider;
    }

    /**
     * Null targets are skipped and the API's order is kept; when there are no targets the result
     * is an immutable empty list rather than a new ArrayList.
     */
    static List<UselessBigIntegerBatchClient.Machine> findMachines(@Nullable IGrid grid) {
        List<AlloyFurnaceBigIntegerTarget> targets = AlloyFurnaceBigIntegerApi.findTargets(grid);
        if (targets.isEmpty()) {
            return List.of();
        }
        ArrayList<UselessBigIntegerBatchClient.Machine> machines = new ArrayList<>(targets.size());
        for (AlloyFurnaceBigIntegerTarget target : targets) {
            if (target != null) {
                machines.add(new TargetMachine(target));
            }
        }
        return machines;
    }

    /**
     * A pattern qualifies only when its definition item's id is in the API's accepted set; a null
     * pattern or definition never qualifies.
     */
    static boolean acceptsPatternKind(@Nullable IPatternDetails pattern) {
        if (pattern == null) {
            return false;
        }
        AEItemKey definition = pattern.getDefinition();
        if (definition == null) {
            return false;
        }
        return acceptedPatternKinds().contains(definition.getId());
    }

    /**
     * Concurrent first calls may each query the API, and whichever stores last wins; the sets come
     * from the same source, so this only repeats a lookup.
     */
    private static Set<ResourceLocation> acceptedPatternKinds() {
        Set<ResourceLocation> cached = acceptedPatternKinds;
        if (cached != null) {
            return cached;
        }
        Set<ResourceLocation> kinds = AlloyFurnaceBigIntegerApi.acceptedPatternKinds();
        // An empty answer is returned but not cached, so the next call asks the API again instead
        // of rejecting every pattern from then on.
        if (!kinds.isEmpty()) {
            acceptedPatternKinds = kinds;
        }
        return kinds;
    }

    static void registerCpuAdapter() {
        AlloyFurnaceBigIntegerCpuAdapter adapter = receiptAdapter;
        if (adapter == null) {
            adapter = new ParallelCpuReceiptAdapter();
            receiptAdapter = adapter;
        }
        AlloyFurnaceBigIntegerCpuAdapters.register(CPU_ADAPTER_ID, adapter);
        LOGGER.info(
                "[chexsonsaeutils-bigint] 已注册 bigint 回执适配器 id={}",
                CPU_ADAPTER_ID
        );
    }

    private static final class TargetMachine implements UselessBigIntegerBatchClient.Machine {
        private final AlloyFurnaceBigIntegerTarget target;

        private TargetMachine(AlloyFurnaceBigIntegerTarget target) {
            this.target = target;
        }

        @Override
        public String machineIdentity() {
            return target.machineIdentity();
        }

        @Override
        public boolean throttled() {
            return target.isThrottled();
        }

        @Override
        public UselessBigIntegerBatchClient.Capacity capacity(
                IPatternDetails pattern,
                KeyCounter[] unitPrototype,
                BigInteger requested
        ) {
            // A null capacity becomes zero accepted with an empty status key, so callers always
            // get a Capacity object.
            AlloyFurnaceBigIntegerCapacity capacity = target.capacity(pattern, unitPrototype, requested);
            if (capacity == null) {
                return new UselessBigIntegerBatchClient.Capacity(BigInteger.ZERO, "");
            }
            return new UselessBigIntegerBatchClient.Capacity(capacity.accepted(), capacity.statusKey());
        }

        @Override
        @Nullable
        public UselessBigIntegerBatchClient.BatchHandle admit(
                IPatternDetails pattern,
                KeyCounter[] unitPrototype,
                BigInteger requested,
                UselessBigIntegerReceipt receipt
        ) {
            // The receipt travels as the binding's cpu token; every ParallelCpuReceiptAdapter
            // callback casts context.cpuToken() back to UselessBigIntegerReceipt to reach it.
            AlloyFurnaceBigIntegerCpuBinding binding =
                    new AlloyFurnaceBigIntegerCpuBinding(CPU_ADAPTER_ID, receipt);
            AlloyFurnaceBigIntegerBatch batch =
                    target.admit(pattern, unitPrototype, requested, binding);
            // The unit prototype is kept with the batch so commit can pass the same prototype back
            // to the API.
            return batch == null ? null : new Admission(batch, unitPrototype);
        }

        /** 已占用条数 = 上界减去核心剩余的 AE 任务数；剩余为 0 时视为已满。 */
        @Override
        @Nullable
        public UselessBigIntegerBatchClient.QueuePending queuePending() {
            // A null result means the queue depth is unknown, not empty.
            MultiblockAlloyFurnaceCoreBlockEntity core = coreBlockEntityOf(target.machineIdentity());
            if (core == null) {
                return null;
            }
            try {
                // A core reporting zero or negative threads is treated as having one, so the cap
                // below never falls under the multiplier.
                int threads = Math.max(1, core.getMaxAETaskCount());
                // cap is threads times 8, limited to Integer.MAX_VALUE and at least 2. With 4
                // threads the cap is 32; with 0 threads it is 8.
                long cap = Math.max(2L, Math.min((long) Integer.MAX_VALUE,
                        (long) threads * OUTPUT_QUEUE_CAP_MULTIPLIER));
                int remaining = Math.max(0, core.getRemainingAETaskCount(true));
                // Used entries are cap minus remaining, floored at zero. With cap 32 and 10
                // remaining this gives 22; with 0 remaining it gives 32 and the full flag is true;
                // with 40 remaining it gives 0.
                long entries = cap - Math.min(cap, (long) remaining);
                return new UselessBigIntegerBatchClient.QueuePending(entries, cap, remaining == 0);
            } catch (Throwable e) {
                LOGGER.debug("[chexsonsaeutils-bigint] 回网队列深度读数取不到（这一格随后如实印 ?）", e);
                return null;
            }
        }
    }

    /** 由 machineIdentity（"<维度id>@<x>,<y>,<z>"）找回核心 BE。 */
    @Nullable
    private static MultiblockAlloyFurnaceCoreBlockEntity coreBlockEntityOf(@Nullable String machineIdentity) {
        // Parses identities of the form dimension@x,y,z. For "minecraft:overworld@10,64,-3" the
        // level key is minecraft:overworld and the position is (10,64,-3). Splitting at the last
        // '@' keeps any earlier '@' inside the dimension part.
        if (machineIdentity == null) {
            return null;
        }
        try {
            int at = machineIdentity.lastIndexOf('@');
            if (at < 0) {
                return null;
            }
            String[] coords = machineIdentity.substring(at + 1).split(",");
            // Any count of parts other than three, such as a missing coordinate, gives null before
            // the server is looked up.
            if (coords.length != 3) {
                return null;
            }
            // With no running server there is no level to search, so the result is null.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return null;
            }
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(machineIdentity.substring(0, at))));
            if (level == null) {
                return null;
            }
            // Bad numbers or an unparsable dimension id throw, and the catch below turns that into
            // null.
            BlockEntity blockEntity = level.getBlockEntity(new BlockPos(
                    Integer.parseInt(coords[0].trim()),
                    Integer.parseInt(coords[1].trim()),
                    Integer.parseInt(coords[2].trim())));
            // A block entity of any other kind at that position also gives null.
            return blockEntity instanceof MultiblockAlloyFurnaceCoreBlockEntity core ? core : null;
        } catch (Throwable e) {
            LOGGER.debug("[chexsonsaeutils-bigint] 机器身份 {} 取不到核心 BE（这一格随后如实印 ?）",
                    machineIdentity, e);
            return null;
        }
    }

    private static final class Admission implements UselessBigIntegerBatchClient.BatchHandle {
        private final AlloyFurnaceBigIntegerBatch batch;
        private final KeyCounter[] prototype;

        private Admission(AlloyFurnaceBigIntegerBatch batch, KeyCounter[] prototype) {
            this.batch = batch;
            this.prototype = prototype;
        }

        @Override
        @Nullable
        public BigInteger count() {
            return batch.count();
        }

        @Override
        public boolean commit() {
            // Passes the prototype stored at admission, so the committed batch uses the same unit
            // layout that capacity and admit were given.
            return batch.commit(prototype);
        }

        @Override
        public boolean hasTransferredInputOwnership() {
            return batch.hasTransferredInputOwnership();
        }
    }

    private static final class ParallelCpuReceiptAdapter implements AlloyFurnaceBigIntegerCpuAdapter {
        @Override
        public @NotNull ResourceLocation id() {
            return CPU_ADAPTER_ID;
        }

        @Override
        public void onBatchAdmitted(@NotNull AlloyFurnaceBigIntegerBatchContext context) {
            // Contexts whose token is not a receipt were not bound by this bridge and are ignored.
            if (!(context.cpuToken() instanceof UselessBigIntegerReceipt receipt)) {
                return;
            }
            // The batch id is recorded before the planned outputs, so the receipt can file them
            // under that batch; null planned entries are skipped.
            receipt.noteBatchId(context.batchId());
            for (var planned : context.plannedOutputs()) {
                if (planned != null) {
                    receipt.addPlannedOutput(planned.what(), planned.amount());
                }
            }
        }

        @Override
        public @NotNull Map<AEKey, BigInteger> claimOutputs(
                @NotNull AlloyFurnaceBigIntegerBatchContext context,
                @NotNull List<AlloyFurnaceBigIntegerOutput> availableOutputs
        ) {
            if (!(context.cpuToken() instanceof UselessBigIntegerReceipt receipt)) {
                return Map.of();
            }
            // Claiming needs the core's grid, so an unresolved core or a core without a grid
            // claims nothing. The available outputs are summed per key before the receipt decides
            // the claim.
            MultiblockAlloyFurnaceCoreBlockEntity core = coreBlockEntityOf(context.machineIdentity());
            return core == null || core.getAeGrid() == null
                    ? Map.of()
                    : receipt.claimOutputs(context.batchId(), core.getAeGrid(), toWideTotals(availableOutputs));
        }

        @Override
        public void onBatchOutputs(
                @NotNull AlloyFurnaceBigIntegerBatchContext context,
                @NotNull List<AlloyFurnaceBigIntegerOutput> actualOutputs
        ) {
            // 对比计划产出与自报产出，只记日志，不改账。
            Map<AEKey, BigInteger> planned = toWideTotals(context.plannedOutputs());
            // Both sides go through toWideTotals, so duplicate keys are summed before they are
            // compared.
            Map<AEKey, BigInteger> selfReported = toWideTotals(actualOutputs);

            // An empty delta means the planned and reported totals match; that case is logged only
            // when diagnostics are enabled and leaves the books unchanged.
            Map<AEKey, BigInteger> delta = UselessBigIntegerReceipt.selfReportDelta(planned, selfReported);
            if (delta.isEmpty()) {
                if (ChexsonsaeutilsCompatibilityConfig.parallelCpuDiagnosticsEnabled()) {
                    LOGGER.debug("[chexsonsaeutils-bigint] 批次自报清单对平(两侧皆自报量,非入网证据) machine={} 份数={} 清单={}",
                            context.machineIdentity(), context.acceptedCount(), selfReported);
                }
                return;
            }
            // 不符时只告警，不补记、不回滚预期账。
            LOGGER.warn("[chexsonsaeutils-bigint] 自报清单与样板声明不符(本 mod 不补记、不回滚预期账) machine={} 样板={} 份数={} 计划={} 自报={} 差额={}",
                    context.machineIdentity(),
                    context.pattern() == null ? "?" : context.pattern().getDefinition(),
                    context.acceptedCount(), planned, selfReported,
                    UselessBigIntegerReceipt.describeSelfReportDelta(delta));
        }

        @Override
        public void onBatchFinished(
                @NotNull AlloyFurnaceBigIntegerBatchContext context,
                @NotNull AlloyFurnaceBigIntegerBatchResult result
        ) {
            // The terminal outcome reaches the receipt for every result before any logging branch
            // can return early.
            if (context.cpuToken() instanceof UselessBigIntegerReceipt receipt) {
                receipt.deliverTerminal(context.batchId(), toTerminalOutcome(result));
            }
            if (result == AlloyFurnaceBigIntegerBatchResult.CANCELLED) {
                LOGGER.warn("[chexsonsaeutils-bigint] 批次以 CANCELLED 收场 batch={} machine={} 份数={}：无自报清单可对账，按预期入网账处理（不补记产出）预期={}",
                        context.batchId(), context.machineIdentity(), context.acceptedCount(),
                        toWideTotals(context.plannedOutputs()));
                return;
            }
            // The switch in toTerminalOutcome compiles without a default only if the enum has just
            // SUCCESS, REJECTED and CANCELLED, so this branch handles REJECTED.
            if (result != AlloyFurnaceBigIntegerBatchResult.SUCCESS) {
                LOGGER.warn("[chexsonsaeutils-bigint] 批次以非成功终局收场 batch={} machine={} result={}：这一批发数记为欠交付（不整张归零、不退料）",
                        context.batchId(), context.machineIdentity(), result);
                return;
            }
            if (ChexsonsaeutilsCompatibilityConfig.parallelCpuDiagnosticsEnabled()) {
                LOGGER.debug("[chexsonsaeutils-bigint] 批次已终局(SUCCESS) batch={} machine={}：那批发数结掉在飞记录",
                        context.batchId(), context.machineIdentity());
            }
        }

        private static DeclaredBatchTerminalLedger.Outcome toTerminalOutcome(AlloyFurnaceBigIntegerBatchResult result) {
            // The switch expression must be exhaustive, so a new result constant stops this from
            // compiling until it is mapped.
            return switch (result) {
                case SUCCESS -> DeclaredBatchTerminalLedger.Outcome.SUCCESS;
                case REJECTED -> DeclaredBatchTerminalLedger.Outcome.REJECTED;
                case CANCELLED -> DeclaredBatchTerminalLedger.Outcome.CANCELLED;
            };
        }
    }

    /**
     * Sums amounts per key in first-seen order; for example (iron,5), (gold,2), (iron,3) give
     * {iron=8, gold=2}. A null list gives an empty map, and entries with a null key or amount are
     * skipped.
     */
    private static Map<AEKey, BigInteger> toWideTotals(List<AlloyFurnaceBigIntegerOutput> outputs) {
        LinkedHashMap<AEKey, BigInteger> totals = new LinkedHashMap<>();
        if (outputs == null) {
            return totals;
        }
        for (AlloyFurnaceBigIntegerOutput output : outputs) {
            if (output == null || output.what() == null || output.amount() == null) {
                continue;
            }
            totals.merge(output.what(), output.amount(), BigInteger::add);
        }
        return totals;
    }
}

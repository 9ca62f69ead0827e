/*
 * Sends a crafting batch whose execution count is a BigInteger to machines reached through
 * UselessBigIntegerApiBridge, and treats any throwable from the bridge or a machine as a refusal
 * so the caller can fall back to folding. The public helpers first check apiAvailable, which needs
 * the mod to be loaded and then probes the API class once and caches the answer. dispatchOutcome
 * gets machines from a TargetSource and tries each one in order: throttle check, capacity query,
 * admit, then commit. The first commit that succeeds produces a Result holding the accepted count,
 * the planned outputs and the receipt. Each failure is recorded in RejectCells as an
 * "exit#machine" cell, and the cells are joined into the reject detail.
 */
package git.chexson.chexsonsaeutils.integration.uselessmod;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * useless_mod 的 BigInteger 批次通道客户端：只在 {@link #apiAvailable()} 为真时经
 * {@link UselessBigIntegerApiBridge} 访问对端 API，任何异常都按拒领处理并退回折叠路径。
 */
public final class UselessBigIntegerBatchClient {

    public static final String USELESS_MOD_ID = "useless_mod";
    private static final String BIGINT_API_CLASS = "com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerApi";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One-shot log latches, static for the whole process. compareAndSet flips each one from false
     * to true exactly once, so each of these messages is logged at most once.
     */
    private static final AtomicBoolean FIRST_SUCCESS = new AtomicBoolean();
    private static final AtomicBoolean FIRST_MISSING_PLAN = new AtomicBoolean();
    /**
     * Probe cache. apiPresent is written before apiProbed, so a thread that reads apiProbed as
     * true through the volatile also sees the matching apiPresent.
     */
    private static volatile boolean apiProbed;
    private static volatile boolean apiPresent;

    private UselessBigIntegerBatchClient() {
    }

    /**
     * 容量查询结果；{@code accepted} 非 null 且为正时才算可接单。
     */
    public record Capacity(@Nullable BigInteger accepted, String statusKey) {
        /**
         * Zero or negative counts as no capacity. For example, accepted=0 makes dispatch note a
         * "capacity" cell and move to the next machine.
         */
        public boolean available() {
            return accepted != null && accepted.signum() > 0;
        }
    }

    public interface BatchHandle {
        /**
         * 机器实际接单数；null 或非正时调用方按容量查询的接单数计。
         */
        @Nullable
        BigInteger count();

        /**
         * 提交本批；false 表示机器未接收。
         */
        boolean commit();

        /**
         * 提交失败时，机器是否已经接手了投入的材料。
         */
        boolean hasTransferredInputOwnership();
    }

    public interface Machine {
        /**
         * 用作拒领诊断与回执标识的机器身份。
         */
        String machineIdentity();

        /**
         * 为 true 时本批跳过该机器。
         */
        boolean throttled();

        /**
         * 查询该机器对给定样板与申报次数能接多少。
         */
        Capacity capacity(IPatternDetails pattern, KeyCounter[] unitPrototype, BigInteger requested);

        /**
         * 申请准入；null 表示拒绝。机器通过 {@code receipt} 回报计划产出。
         */
        @Nullable
        BatchHandle admit(IPatternDetails pattern, KeyCounter[] unitPrototype, BigInteger requested,
                UselessBigIntegerReceipt receipt);

        /**
         * 机器在途队列占用；null 表示不报告。
         */
        @Nullable
        QueuePending queuePending();
    }

    public record QueuePending(long entries, long cap, boolean saturated) {
    }

    /**
     * Supplies the machine list for one dispatch, which lets a caller hand in a list it has
     * already enumerated instead of querying the bridge.
     */
    public interface TargetSource {
        List<Machine> findMachines(@Nullable IGrid grid);
    }

    /**
     * accepted is the count charged to the batch; expectedToNetwork is null when the machine
     * reported no planned outputs through its receipt.
     */
    public record Result(BigInteger accepted, @Nullable WideKeyCounter expectedToNetwork, String machineIdentity,
            @Nullable UselessBigIntegerReceipt receipt) {
    }

    /**
     * A null result means the batch was refused; rejectDetail is the empty string on success.
     */
    public record DispatchOutcome(@Nullable Result result, String rejectDetail) {
    }

    /**
     * Any throwable, for example when ModList cannot be read yet, is reported as not loaded.
     */
    public static boolean modLoaded() {
        try {
            return ModList.get().isLoaded(USELESS_MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 只探测一次对端的 BigInteger API 类是否存在，结果缓存。 */
    public static boolean apiAvailable() {
        // The loaded check runs on every call and is not cached, so a false answer here never
        // stores a probe result.
        if (!modLoaded()) {
            return false;
        }
        if (!apiProbed) {
            boolean present = false;
            try {
                // initialize=false only checks that the class can be loaded through this class's
                // loader, without running its static initializers.
                Class.forName(BIGINT_API_CLASS,
                        false, UselessBigIntegerBatchClient.class.getClassLoader());
                present = true;
            } catch (Throwable ignored) {
            }
            apiPresent = present;
            apiProbed = true;
            if (!present) {
                LOGGER.info("[chexsonsaeutils-bigint] useless_mod 在场但没有 BigInteger 批次通道（需 2.3.8+）：合金炉继续走 ScaledProcessingPattern 折叠");
            }
        }
        return apiPresent;
    }

    /**
     * A null pattern is rejected here and never reaches the bridge.
     */
    public static boolean acceptsPatternKind(@Nullable IPatternDetails pattern) {
        if (!apiAvailable() || pattern == null) {
            return false;
        }
        try {
            return UselessBigIntegerApiBridge.acceptsPatternKind(pattern);
        } catch (Throwable t) {
            LOGGER.warn("[chexsonsaeutils-bigint] 样板种类判定失败，本批退回折叠路径", t);
            return false;
        }
    }

    public static boolean isBigIntegerProvider(@Nullable Object host) {
        if (!apiAvailable()) {
            return false;
        }
        try {
            return UselessBigIntegerApiBridge.isBigIntegerProvider(host);
        } catch (Throwable t) {
            LOGGER.warn("[chexsonsaeutils-bigint] provider 判定失败，本批退回折叠路径", t);
            return false;
        }
    }

    /**
     * Callers never get null: a missing API, a null grid, a null bridge result or a throwable all
     * yield an empty list.
     */
    public static List<Machine> findMachines(@Nullable IGrid grid) {
        if (!apiAvailable() || grid == null) {
            return List.of();
        }
        try {
            List<Machine> machines = UselessBigIntegerApiBridge.findMachines(grid);
            return machines == null ? List.of() : machines;
        } catch (Throwable t) {
            LOGGER.warn("[chexsonsaeutils-bigint] 发现 bigint 目标失败，本 tick 退回折叠路径", t);
            return List.of();
        }
    }

    /**
     * Convenience wrapper that drops the reject detail and returns only the Result, or null.
     */
    @Nullable
    static Result dispatch(@Nullable IGrid grid, @Nullable IPatternDetails pattern,
                           @Nullable KeyCounter[] unitPrototype,
                           @Nullable BigInteger requested, TargetSource source) {
        return dispatchOutcome(grid, pattern, unitPrototype, requested, source).result();
    }

    /**
     * 依次尝试各台机器，第一台提交成功的机器即接下本批；全部失败时返回拒领诊断。
     */
    public static DispatchOutcome dispatchOutcome(@Nullable IGrid grid, @Nullable IPatternDetails pattern,
                                                  @Nullable KeyCounter[] unitPrototype,
                                                  @Nullable BigInteger requested, TargetSource source) {
        // Created before the argument checks so that early exits also produce a detail string; for
        // example, requested=0 yields "bad-args#-".
        RejectCells rejected = new RejectCells();
        if (pattern == null || unitPrototype == null
                || unitPrototype.length == 0 || requested == null || requested.signum() <= 0 || source == null) {
            rejected.note("bad-args", "-");
            return new DispatchOutcome(null, rejected.describe());
        }
        List<Machine> machines;
        try {
            machines = source.findMachines(grid);
        } catch (Throwable t) {
            LOGGER.warn("[chexsonsaeutils-bigint] 目标枚举失败，本批退回折叠路径", t);
            rejected.note("find-threw", "-");
            return new DispatchOutcome(null, rejected.describe());
        }
        if (machines == null || machines.isEmpty()) {
            rejected.note("no-machine", "-");
            return new DispatchOutcome(null, rejected.describe());
        }
        // Each machine receives a filtered copy rather than the caller's array. The one copy is
        // shared by every machine tried in the loop below.
        KeyCounter[] offered = copyPrototype(unitPrototype);
        for (Machine machine : machines) {
            if (machine == null) {
                rejected.note("null-machine", "-");
                continue;
            }
            if (machine.throttled()) {
                rejected.note("throttled", machine.machineIdentity());
                continue;
            }
            Capacity capacity;
            try {
                capacity = machine.capacity(pattern, offered, requested);
            } catch (Throwable t) {
                LOGGER.warn("[chexsonsaeutils-bigint] 容量查询失败，换下一台机器", t);
                rejected.note("capacity-threw", machine.machineIdentity());
                continue;
            }
            if (capacity == null || !capacity.available()) {
                rejected.note("capacity", machine.machineIdentity());
                continue;
            }
            // A fresh receipt for each attempt, so planned outputs reported by a machine that
            // later refuses never carry over to the next machine.
            UselessBigIntegerReceipt receipt = new UselessBigIntegerReceipt(machine.machineIdentity());
            BatchHandle batch;
            try {
                // The admit call asks for the capacity answer, not the declared count. For
                // example, requested 1000 with capacity 600 admits 600.
                batch = machine.admit(pattern, offered, capacity.accepted(), receipt);
            } catch (Throwable t) {
                LOGGER.warn("[chexsonsaeutils-bigint] 准入申请失败，换下一台机器", t);
                rejected.note("admit-threw", machine.machineIdentity());
                continue;
            }
            if (batch == null) {
                rejected.note("admit-null", machine.machineIdentity());
                continue;
            }
            boolean committed;
            try {
                committed = batch.commit();
            } catch (Throwable t) {
                // A commit that throws is treated as "nothing taken", and the loop goes on to the
                // next machine.
                LOGGER.warn("[chexsonsaeutils-bigint] 提交异常，按未接收处理（料未转移，不留账）", t);
                rejected.note("commit-threw", machine.machineIdentity());
                continue;
            }
            if (!committed) {
                String commitCell = commitRejectCell(batch);
                rejected.note(commitCell, machine.machineIdentity());
                // Inputs now held by this machine must not be offered to another one.
                if ("commit-false-tookInput".equals(commitCell)) {
                    return new DispatchOutcome(null, rejected.describe());
                }
                // "commit-false-noTake" and "commit-false-ownershipUnknown" both fall through to
                // the next machine.
                continue;
            }
            // Example: count() returns 0 and capacity was 600, so 600 is recorded as accepted.
            BigInteger acceptedCount = batch.count();
            // count() 缺失或非正时按容量查询的接单数计
            BigInteger accepted = acceptedCount != null && acceptedCount.signum() > 0 ? acceptedCount : capacity.accepted();
            // Null when the machine never reported planned outputs into the receipt during admit
            // or commit.
            WideKeyCounter plannedToNetwork = receipt.plannedAsWideCounter();
            if (plannedToNetwork == null && FIRST_MISSING_PLAN.compareAndSet(false, true)) {
                LOGGER.warn("[chexsonsaeutils-bigint] 机器收了 {} 发却没回报计划产出（machine={}）：这一批只能整批挂 waitingFor 等实物，而那批实物永远不会回 CPU——挂账从此结不掉，回执通道对不上账", accepted, machine.machineIdentity());
            }
            if (FIRST_SUCCESS.compareAndSet(false, true)) {
                LOGGER.info("[chexsonsaeutils-bigint] bigint 批次已接单 machine={} 实收={} 申报={} 计划入网产出键数={}",
                        machine.machineIdentity(), accepted, requested,
                        plannedToNetwork == null ? 0 : plannedToNetwork.size());
            }
            // Success returns at the first committed machine, and the remaining machines are never
            // contacted.
            return new DispatchOutcome(new Result(accepted, plannedToNetwork, machine.machineIdentity(), receipt), "");
        }
        // Every machine refused, was skipped or threw.
        return new DispatchOutcome(null, rejected.describe());
    }

    /**
     * Maps the ownership answer to a reject cell. A throw gives the "ownershipUnknown" cell, which
     * dispatch treats like "noTake".
     */
    private static String commitRejectCell(BatchHandle batch) {
        try {
            boolean tookInput = batch.hasTransferredInputOwnership();
            return tookInput ? "commit-false-tookInput" : "commit-false-noTake";
        } catch (Throwable thrown) {
            return "commit-false-ownershipUnknown";
        }
    }

    /**
     * 拒领诊断：最多记录 4 格“出口#机器”，超出部分只计数。
     */
    private static final class RejectCells {
        private static final int REJECT_DETAIL_CELL_LIMIT = 4;
        private final StringBuilder described = new StringBuilder();
        /**
         * kept counts the cells written to described; dropped counts the notes that arrived after
         * the limit was reached.
         */
        private int kept;
        private long dropped;

        /**
         * Example: six notes keep the first four cells joined by '/', and the dropped count of 2
         * is appended as one final cell by describe.
         */
        private void note(String exit, String machineIdentity) {
            if (kept >= REJECT_DETAIL_CELL_LIMIT) {
                dropped++;
                return;
            }
            if (described.length() > 0) {
                described.append('/');
            }
            described.append(exit).append('#').append(machineIdentity);
            kept++;
        }

        private String describe() {
            return dropped > 0 ? described.append("/更多=").append(dropped).toString() : described.toString();
        }
    }

    /** 逐槽复制原型，只保留键非空且数量为正的条目。 */
    static KeyCounter[] copyPrototype(KeyCounter[] prototype) {
        KeyCounter[] copy = new KeyCounter[prototype.length];
        for (int index = 0; index < prototype.length; index++) {
            KeyCounter slot = prototype[index];
            KeyCounter cloned = new KeyCounter();
            if (slot != null) {
                for (Object2LongMap.Entry<AEKey> entry : slot) {
                    if (entry.getKey() != null && entry.getLongValue() > 0) {
                        cloned.add(entry.getKey(), entry.getLongValue());
                    }
                }
            }
            copy[index] = cloned;
        }
        return copy;
    }
}

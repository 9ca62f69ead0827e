/*
 * Collects a machine batch's planned outputs, ties the receipt to one batch id, and hands CPU-held
 * items to a bound receiver until that batch's terminal outcome closes the claim. noteBatchId
 * fixes the id, and both bindTerminal and claimOutputs act only when their id matches it.
 * deliverTerminal first clears the receiver and then forwards the outcome to the bound callback;
 * when it cannot forward, it counts the drop in static counters shared by every instance. The
 * planned map feeds plannedTotal and plannedAsWideCounter, while the static selfReportDelta
 * compares any planned map with a self-reported one.
 */
package git.chexson.chexsonsaeutils.integration.uselessmod;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchOutputClaim;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchOutputReceiver;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchTerminalCallback;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchTerminalLedger;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * 机器批次的 {@link DeclaredBatchOutputClaim} 回执：记录规划输出与批次 id，
 * 并在 {@link #claimOutputs} 中把 CPU 实物交给绑定的 {@link DeclaredBatchOutputReceiver}。
 */
public final class UselessBigIntegerReceipt implements DeclaredBatchOutputClaim {

    /**
     * Static, so it counts across all receipts. It is incremented whenever deliverTerminal finds
     * no callback bound, even when the outcome is null.
     */
    private static final AtomicLong TERMINAL_DROPPED_NO_LEDGER = new AtomicLong();
    /**
     * Counted only when a callback is bound and the outcome is non-null, but the given id is null
     * or differs from the noted one.
     */
    private static final AtomicLong TERMINAL_DROPPED_ID_MISMATCH = new AtomicLong();

    /**
     * Never null, because the constructor turns a null argument into an empty string.
     */
    private final String machineIdentity;
    /**
     * Keeps keys in insertion order, and each value is a strictly positive sum, because
     * addPlannedOutput drops non-positive amounts.
     */
    private final Map<AEKey, BigInteger> plannedOutputs = new LinkedHashMap<>();

    /**
     * Set at most once, by noteBatchId. While it is null, every claim and terminal binding is
     * refused.
     */
    @Nullable
    private volatile UUID batchId;

    /**
     * Assigned only by bindTerminal with a matching id. A later matching bind replaces it.
     */
    @Nullable
    private volatile DeclaredBatchTerminalCallback terminalCallback;

    /**
     * 声明的实物输出接收者；本批终局交付后清空，之后不再认领。
     */
    @Nullable
    private DeclaredBatchOutputReceiver outputReceiver;

    public UselessBigIntegerReceipt(String machineIdentity) {
        this.machineIdentity = machineIdentity == null ? "" : machineIdentity;
    }

    @Override
    public void bindOutputReceiver(DeclaredBatchOutputReceiver receiver) {
        // Rejects null with a NullPointerException and replaces any earlier receiver.
        outputReceiver = Objects.requireNonNull(receiver);
    }

    /**
     * 仅当接收者已绑定且批次 id 吻合时认领；接收量为负或超过可交付量时抛出。
     */
    Map<AEKey, BigInteger> claimOutputs(UUID sourceBatchId, IGrid sourceGrid, Map<AEKey, BigInteger> available) {
        // Reads the field once, so the guard and every receive call below use the same receiver
        // even if deliverTerminal clears the field meanwhile.
        DeclaredBatchOutputReceiver receiver = outputReceiver;
        // sourceBatchId must be non-null or equals throws. An unnoted batchId never matches, so
        // the method returns an immutable empty map.
        if (receiver == null || sourceGrid == null || !sourceBatchId.equals(batchId)) {
            return Map.of();
        }
        Map<AEKey, BigInteger> claimed = new LinkedHashMap<>();
        available.forEach((what, amount) -> {
            // Zero and negative offers are skipped without calling the receiver.
            if (amount.signum() <= 0) {
                return;
            }
            BigInteger accepted = receiver.receive(sourceGrid, what, amount);
            // For example, offering 64 and getting 70 back throws. Keys already received earlier
            // in the loop stay received, because nothing is undone.
            if (accepted.signum() < 0 || accepted.compareTo(amount) > 0) {
                throw new IllegalStateException("CPU 实物认领量超出机器可交付数量");
            }
            // Zero acceptances are omitted. Offering {A:64, C:10} where the receiver takes 40 of A
            // and 0 of C yields {A:40}.
            if (accepted.signum() > 0) {
                claimed.put(what, accepted);
            }
        });
        return claimed;
    }

    /** 只记录首个非空批次 id。 */
    public void noteBatchId(@Nullable UUID batchId) {
        // Both null and any later id are ignored, so the first non-null id sticks.
        if (batchId != null && this.batchId == null) {
            this.batchId = batchId;
        }
    }

    @Override
    @Nullable
    public UUID batchId() {
        return batchId;
    }

    @Override
    public void bindTerminal(DeclaredBatchTerminalCallback callback, UUID batchId) {
        // A mismatch, or a call made before noteBatchId, is silently ignored and leaves the
        // callback unbound.
        if (callback == null || batchId == null || !batchId.equals(this.batchId)) {
            return;
        }
        terminalCallback = callback;
    }

    /**
     * 本批终局：封闭认领口，再转交给已绑定的回调；回调未绑定或 id 不符时只计数。
     */
    public void deliverTerminal(@Nullable UUID batchId, @Nullable DeclaredBatchTerminalLedger.Outcome outcome) {
        // 本批终局后不再接受实物交付
        if (outcome != null && batchId != null && batchId.equals(this.batchId)) {
            // Runs before the callback checks, so claims close even when no callback is bound and
            // the drop is only counted.
            outputReceiver = null;
        }
        DeclaredBatchTerminalCallback callback = terminalCallback;
        if (callback == null) {
            TERMINAL_DROPPED_NO_LEDGER.incrementAndGet();
            return;
        }
        // With a callback bound, a null outcome returns without being counted.
        if (outcome == null) {
            return;
        }
        if (batchId == null || !batchId.equals(this.batchId)) {
            TERMINAL_DROPPED_ID_MISMATCH.incrementAndGet();
            return;
        }
        callback.onTerminal(batchId, outcome);
    }

    public static long terminalDroppedNoLedger() {
        return TERMINAL_DROPPED_NO_LEDGER.get();
    }

    public static long terminalDroppedIdMismatch() {
        return TERMINAL_DROPPED_ID_MISMATCH.get();
    }

    /** 累计规划输出；忽略空值与非正数量。 */
    void addPlannedOutput(AEKey what, BigInteger amount) {
        if (what == null || amount == null || amount.signum() <= 0) {
            return;
        }
        // Sums repeated keys: adding A:3 and then A:5 stores A:8.
        plannedOutputs.merge(what, amount, BigInteger::add);
    }

    String machineIdentity() {
        return machineIdentity;
    }

    /**
     * Adds the amounts of all keys together regardless of key type, giving zero when nothing is
     * planned.
     */
    BigInteger plannedTotal() {
        BigInteger total = BigInteger.ZERO;
        for (BigInteger amount : plannedOutputs.values()) {
            total = total.add(amount);
        }
        return total;
    }

    /** 以宽计数器返回规划输出；无规划输出时返回 null。 */
    @Nullable
    WideKeyCounter plannedAsWideCounter() {
        // Returns null rather than an empty counter, so callers must check for it.
        if (plannedOutputs.isEmpty()) {
            return null;
        }
        WideKeyCounter result = new WideKeyCounter();
        // Makes one add call per planned key, in insertion order.
        plannedOutputs.forEach(result::add);
        return result;
    }

    /** 规划输出从不截断。 */
    @Override
    public boolean plannedOutputsClamped() {
        // Amounts are BigInteger sums with no upper cap, so this always reports false.
        return false;
    }

    /**
     * 逐键求 自报量 − 声明量，并剔除差为零的键；负值表示欠，正值表示多。
     */
    static Map<AEKey, BigInteger> selfReportDelta(Map<AEKey, BigInteger> planned, Map<AEKey, BigInteger> selfReported) {
        LinkedHashMap<AEKey, BigInteger> delta = new LinkedHashMap<>();
        if (planned != null) {
            for (Map.Entry<AEKey, BigInteger> entry : planned.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Planned amounts start negative, so adding the self-reported amount leaves
                    // reported minus planned.
                    delta.put(entry.getKey(), entry.getValue().negate()); // 声明量先记为负
                }
            }
        }
        if (selfReported != null) {
            for (Map.Entry<AEKey, BigInteger> entry : selfReported.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // A key that was only self-reported enters as a positive surplus.
                    delta.merge(entry.getKey(), entry.getValue(), BigInteger::add);
                }
            }
        }
        // Example: planned {A:10, B:4} and reported {A:7, B:4, C:2} give A -3, B 0 (removed), C
        // +2, so the result is {A:-3, C:2}.
        delta.values().removeIf(amount -> amount.signum() == 0);
        return delta;
    }

    /** delta 的文字摘要；null 或空时返回逐键一致的说明。 */
    static String describeSelfReportDelta(Map<AEKey, BigInteger> delta) {
        if (delta == null || delta.isEmpty()) {
            return "自报清单与样板声明逐键一致(注：两侧都是自报量，本行不证明任何一枚进过 ME 存储)";
        }
        StringBuilder described = new StringBuilder();
        for (Map.Entry<AEKey, BigInteger> entry : delta.entrySet()) {
            // A space goes only between entries, never before the first.
            if (described.length() > 0) {
                described.append(' ');
            }
            // A negative value is marked as owed and a positive one as surplus. The magnitude
            // comes from abs, followed by the key's string form, so {A:-3} renders as owed 3 of A.
            described.append(entry.getValue().signum() < 0 ? "欠" : "多").append(entry.getValue().abs()).append('枚').append(entry.getKey());
        }
        return described.append("(注：两侧都是自报量，欠的那一截不许再从预期账里扣)").toString();
    }

    @Override
    public String toString() {
        // Reports the number of planned keys, not their total amount.
        return "UselessBigIntegerReceipt{" + machineIdentity + ", planned=" + plannedOutputs.size() + "}";
    }
}

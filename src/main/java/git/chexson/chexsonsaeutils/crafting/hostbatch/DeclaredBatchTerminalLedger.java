/*
 * Defines a ledger that follows declared batches from admission to a terminal outcome. A receipt's
 * batch id keys each admission, and onTerminal closes it with SUCCESS, REJECTED or CANCELLED. On
 * success, pending outputs go to the batch's Delivery; on the other outcomes, the firings are
 * offered to its Rollback. Host shapes and tallies are gathered into CoverageCounters, and the
 * describe methods render in-flight, pending and undelivered state as short strings for
 * diagnostics.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface DeclaredBatchTerminalLedger {
    void noteDeclaredHostShape(boolean bigintHost);

    // 按回执的 batchId 登账，并绑定终局回调。
    void noteAdmitted(
            @Nullable DeclaredBatchReceipt receipt,
            IPatternDetails pattern,
            BigInteger firings,
            long admittedTick,
            @Nullable Rollback rollback
    );

    /**
     * This overload also carries the per-key output amounts to hand over on success, a clamped
     * flag that is passed on to Delivery, and the Delivery that will receive them.
     */
    void noteAdmitted(
            @Nullable DeclaredBatchReceipt receipt,
            IPatternDetails pattern,
            BigInteger firings,
            long admittedTick,
            @Nullable Rollback rollback,
            @Nullable Map<AEKey, BigInteger> pendingDelivery,
            boolean clamped,
            @Nullable Delivery deliver
    );

    void onTerminal(UUID batchId, Outcome outcome);

    // 成功终局时交付待交割产物。
    interface Delivery {
        void deliverBatch(Map<AEKey, BigInteger> units, boolean clamped);
    }

    /**
     * A point-in-time snapshot of admission, silent-drop and terminal tallies, including the
     * summed units and the last pattern for each silent-drop kind.
     */
    record CoverageCounters(
            long declaredBigint,
            long declaredOther,
            long inflightRegistered,
            long silentNoReceipt,
            long silentNoBatchId,
            BigInteger silentNoReceiptUnits,
            BigInteger silentNoBatchIdUnits,
            @Nullable IPatternDetails silentNoReceiptPattern,
            @Nullable IPatternDetails silentNoBatchIdPattern,
            long terminalSuccess,
            long terminalCancelled,
            long terminalOther,
            long terminalUnmatched
    ) {
    }

    boolean hasUndeliveredDeclaredOutput();

    int inflightBatchCount();

    // 最陈旧一笔的描述：返回 "<tickAge>@<batchIdShort>"，无在途返回 "0@none"。
    String describeOldestInflight(long currentServerTick);

    String describePendingDelivery();

    // 未交付产物：每个样板一段聚合（#铸数/已回退铸数@batch短码）。
    String describeUndelivered();

    CoverageCounters coverageCounters();

    enum Outcome {
        SUCCESS,
        REJECTED,
        CANCELLED
    }

    /**
     * Returns whether the firings were actually rolled back; the implementation adds them to its
     * rolled-back total only when this is true.
     */
    interface Rollback {
        boolean rollBackFirings(IPatternDetails pattern, BigInteger firings);
    }
}

/*
 * Tracks declared batches in a concurrent in-flight map, keyed by batch id, from noteAdmitted
 * until onTerminal removes them. On SUCCESS, the stored outputs go to the entry's Delivery; on
 * other outcomes, the firings are offered to Rollback and added to per-pattern undelivered totals,
 * which nothing here clears. Admissions that lack a receipt or a batch id are never tracked, only
 * tallied and logged. Counters are atomics, while the BigInteger totals, the last-pattern fields
 * and the undelivered totals change only under this instance's lock, which coverageCounters also
 * takes.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.core.AELog;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public final class DeclaredBatchTerminalLedgerImpl implements DeclaredBatchTerminalLedger {
    /**
     * One admitted batch, held until its terminal outcome arrives; pendingDelivery is never null
     * here, because noteAdmitted stores an empty map instead.
     */
    private record Inflight(
            IPatternDetails pattern,
            BigInteger firings,
            long admittedTick,
            @Nullable Rollback rollback,
            @Nullable Map<AEKey, BigInteger> pendingDelivery,
            boolean clamped,
            @Nullable Delivery delivery
    ) {
    }

    /**
     * Running totals for one pattern whose batches ended without success. The read-modify-write
     * additions happen under the ledger lock, and volatile lets describeUndelivered read them
     * without that lock.
     */
    private static final class Undelivered {
        private volatile BigInteger firings = BigInteger.ZERO;
        private volatile BigInteger rolledBack = BigInteger.ZERO;
        private final Set<UUID> batchIds = ConcurrentHashMap.newKeySet();
    }

    private final Map<UUID, Inflight> inflight = new ConcurrentHashMap<>();
    private final Map<IPatternDetails, Undelivered> undelivered = new ConcurrentHashMap<>();

    private final AtomicLong declaredBigintHosts = new AtomicLong();
    private final AtomicLong declaredOtherHosts = new AtomicLong();
    private final AtomicLong inflightRegistered = new AtomicLong();
    private final AtomicLong silentNoReceipt = new AtomicLong();
    private final AtomicLong silentNoBatchId = new AtomicLong();
    /**
     * Read and written only under synchronized(this), together with the matching atomic counter
     * and last-pattern field.
     */
    private BigInteger silentNoReceiptUnits = BigInteger.ZERO;
    private BigInteger silentNoBatchIdUnits = BigInteger.ZERO;
    private @Nullable IPatternDetails lastNoReceiptPattern;
    private @Nullable IPatternDetails lastNoBatchIdPattern;
    private final AtomicLong terminalSuccess = new AtomicLong();
    private final AtomicLong terminalCancelled = new AtomicLong();
    private final AtomicLong terminalOther = new AtomicLong();
    private final AtomicLong terminalUnmatched = new AtomicLong();

    // 在锁内取快照，使计数与枚数合计彼此一致。
    @Override
    public CoverageCounters coverageCounters() {
        // The lock pairs each silent count with its units total. Terminal and admission atomics
        // are updated outside the lock, so they may be slightly out of step with each other.
        synchronized (this) {
            return new CoverageCounters(
                    declaredBigintHosts.get(), declaredOtherHosts.get(),
                    inflightRegistered.get(),
                    silentNoReceipt.get(), silentNoBatchId.get(),
                    silentNoReceiptUnits, silentNoBatchIdUnits,
                    lastNoReceiptPattern, lastNoBatchIdPattern,
                    terminalSuccess.get(), terminalCancelled.get(),
                    terminalOther.get(), terminalUnmatched.get());
        }
    }

    @Override
    public void noteDeclaredHostShape(boolean bigintHost) {
        if (bigintHost) declaredBigintHosts.incrementAndGet();
        else declaredOtherHosts.incrementAndGet();
    }

    // 记一笔未能登账的申报（无回执或无 batchId），累计枚数并告警。
    private void noteSilentUnregistered(boolean noReceipt, @Nullable IPatternDetails pattern, @Nullable Map<AEKey, BigInteger> pendingDelivery) {
        // Only positive amounts are counted. For example, {a:5, b:0, c:3} gives units 8 and
        // nonzeroKeys 2.
        BigInteger units = BigInteger.ZERO;
        int nonzeroKeys = 0;
        if (pendingDelivery != null) {
            for (var unit : pendingDelivery.entrySet()) {
                var amount = unit.getValue();
                if (amount != null && amount.signum() > 0L) {
                    units = units.add(amount);
                    nonzeroKeys++;
                }
            }
        }
        String patternIdentity = "<null>";
        long batches;
        BigInteger runningUnits;
        // The count, units and last pattern are updated under one lock, so coverageCounters never
        // sees a count without its units.
        synchronized (this) {
            if (noReceipt) {
                batches = silentNoReceipt.incrementAndGet();
                silentNoReceiptUnits = silentNoReceiptUnits.add(units);
                runningUnits = silentNoReceiptUnits;
                lastNoReceiptPattern = pattern;
            } else {
                batches = silentNoBatchId.incrementAndGet();
                silentNoBatchIdUnits = silentNoBatchIdUnits.add(units);
                runningUnits = silentNoBatchIdUnits;
                lastNoBatchIdPattern = pattern;
            }

            if (pattern != null) {
                // Spaces become underscores, so the pattern stays a single token in the log line.
                patternIdentity = String.valueOf(pattern.getDefinition()).replace(' ', '_');
            }
        }
        String arm = noReceipt ? "noReceipt" : "noBatchId";
        // The message goes in as an argument to "%s", so any percent signs in it are not treated
        // as format directives.
        AELog.warn("%s",
                "[chexsonsaeutils-declared] 申报批静默未挂账 臂=" + arm
                + " 累计笔数=" + batches + " 本笔枚数=" + units
                + " 枚数合计=" + runningUnits + " 待交割键数=" + nonzeroKeys
                + " 样板=" + patternIdentity);
    }

    @Override
    public void noteAdmitted(@Nullable DeclaredBatchReceipt receipt, IPatternDetails pattern, BigInteger firings, long admittedTick, @Nullable Rollback rollback) {
        // The short form stores no outputs and no Delivery, so a successful terminal for such a
        // batch only bumps the success counter.
        noteAdmitted(receipt, pattern, firings, admittedTick, rollback, Map.of(), false, null);
    }

    @Override
    public void noteAdmitted(
            @Nullable DeclaredBatchReceipt receipt,
            IPatternDetails pattern,
            BigInteger firings,
            long admittedTick,
            @Nullable Rollback rollback,
            @Nullable Map<AEKey, BigInteger> pendingDelivery,
            boolean clamped,
            @Nullable Delivery deliver
    ) {
        // The receipt check comes first, so a missing receipt is logged even for zero firings; the
        // null-id path is reached only after the firings check.
        if (receipt == null) {
            noteSilentUnregistered(true, pattern, pendingDelivery);

            return;
        }

        // An invalid pattern or a non-positive firing count is dropped with no counter and no log.
        if (pattern == null || firings == null || firings.signum() <= 0) {
            return;
        }

        var batch = receipt.batchId();
        if (batch == null) {
            noteSilentUnregistered(false, pattern, pendingDelivery);

            return;
        }

        // Outputs are copied, so later changes by the caller don't leak in; the ConcurrentHashMap
        // copy throws on null keys or values, and a null or empty input becomes an immutable empty
        // map.
        Map<AEKey, BigInteger> delivery = pendingDelivery == null || pendingDelivery.isEmpty() ? Map.of() : new ConcurrentHashMap<>(pendingDelivery);

        // A second admission with the same batch id replaces the earlier entry without any
        // counting.
        inflight.put(batch, new Inflight(pattern, firings, admittedTick, rollback, delivery, clamped, deliver));
        inflightRegistered.incrementAndGet();
        // The entry is stored before binding, so a callback that runs during bindTerminal finds it
        // instead of being counted as unmatched.
        receipt.bindTerminal(this::onTerminal, batch);
    }

    @Override
    public boolean hasUndeliveredDeclaredOutput() {
        // True as soon as any in-flight batch still holds outputs to deliver.
        for (var entry : inflight.values()) {
            if (entry.pendingDelivery() != null && !entry.pendingDelivery().isEmpty()) return true;
        }

        return false;
    }

    @Override
    public String describePendingDelivery() {
        // Sums every amount across all keys and entries. For example, {a:3} and {b:4, c:1} give
        // "8枚"; "(clamped)" is added only if an entry with outputs was clamped.
        BigInteger remaining = BigInteger.ZERO;
        boolean anyClamped = false;
        boolean pending = false;
        for (var entry : inflight.values()) {
            var delivery = entry.pendingDelivery();
            if (delivery == null || delivery.isEmpty()) continue;
            pending = true;
            for (var unit : delivery.values()) {
                if (unit != null) remaining = remaining.add(unit);
            }

            if (entry.clamped()) anyClamped = true;
        }

        if (!pending) return "NONE";
        return remaining + "枚" + (anyClamped ? "(clamped)" : "");
    }

    @Override
    public void onTerminal(UUID batchId, Outcome outcome) {
        // A null id or outcome is ignored and not counted.
        if (batchId == null || outcome == null) return;
        // remove closes each batch once, so a repeated terminal call for the same id lands in the
        // unmatched branch.
        var entry = inflight.remove(batchId);
        if (entry == null) {
            terminalUnmatched.incrementAndGet();
            AELog.warn("%s",
                    "[chexsonsaeutils-declared] 终局来了但账上没有这笔 batch=" + shortBatchId(batchId)
                    + " 结局=" + outcome
                    + " 累计笔数=" + terminalUnmatched.get() + "：在飞表里没有这一笔（重启前的 batchId、或不是本作业申报的那一笔）");
            return;
        }

        // REJECTED, like any outcome other than SUCCESS or CANCELLED, is counted as terminalOther.
        if (outcome == Outcome.SUCCESS) terminalSuccess.incrementAndGet();
        else if (outcome == Outcome.CANCELLED) terminalCancelled.incrementAndGet();
        else terminalOther.incrementAndGet();

        if (outcome == Outcome.SUCCESS) {
            var delivery = entry.pendingDelivery();
            var deliver = entry.delivery();
            // Batches admitted through the short overload have no Delivery and an empty map, so
            // nothing is delivered for them.
            if (deliver != null && delivery != null && !delivery.isEmpty()) {
                deliver.deliverBatch(delivery, entry.clamped());
            }

            return;
        }

        Rollback rollback = entry.rollback();
        // Rollback runs outside the lock; with no Rollback, the firings count as not rolled back.
        boolean rolledBack = rollback != null && rollback.rollBackFirings(entry.pattern(), entry.firings());

        synchronized (this) {
            // Firings are always added, but rolledBack only on success of the rollback. For
            // example, cancelled batches of 4 and 6, where only the second rolls back, give
            // firings 10 and rolledBack 6.
            var items = undelivered.computeIfAbsent(entry.pattern(), ignored -> new Undelivered());
            items.firings = items.firings.add(entry.firings());
            if (rolledBack) items.rolledBack = items.rolledBack.add(entry.firings());
            items.batchIds.add(batchId);
        }
    }

    @Override
    public int inflightBatchCount() {
        return inflight.size();
    }

    @Override
    public String describeOldestInflight(long currentServerTick) {
        // This is a linear scan of all in-flight entries; on equal ticks, the first one seen wins.
        Inflight oldest = null;
        UUID oldestBatch = null;
        for (var entry : inflight.entrySet()) {
            if (oldest == null || entry.getValue().admittedTick() < oldest.admittedTick()) {
                oldest = entry.getValue();
                oldestBatch = entry.getKey();
            }
        }

        if (oldest == null) return "0@none";
        // A current tick earlier than the admission tick gives age 0. For example, admitted at 100
        // and now at 130 gives "30@" followed by the short id.
        long age = currentServerTick >= oldest.admittedTick() ? currentServerTick - oldest.admittedTick() : 0L;
        return age + "@" + shortBatchId(oldestBatch);
    }

    @Override
    public String describeUndelivered() {
        // Each pattern renders as definition#firings枚/已回退rolledBack枚@batch[id/id], joined by
        // commas, and is read without the lock.
        if (undelivered.isEmpty()) return "NONE";
        StringBuilder summary = new StringBuilder();
        for (var entry : undelivered.entrySet()) {
            if (summary.length() > 0) summary.append(',');

            StringBuilder batchIds = new StringBuilder();
            for (var batch : entry.getValue().batchIds) {
                if (batchIds.length() > 0) batchIds.append('/');

                batchIds.append(shortBatchId(batch));
            }

            var items = entry.getValue();
            summary.append(String.valueOf(entry.getKey().getDefinition()).replace(' ', '_'))
                    .append('#').append(items.firings).append("枚/已回退").append(items.rolledBack).append("枚")
                    .append("@batch[").append(batchIds).append(']');
        }

        return summary.toString();
    }

    private static String shortBatchId(@Nullable UUID batchId) {
        // Uses the first 8 characters of the UUID's string form, which is its first hex group.
        return batchId == null ? "none" : batchId.toString().substring(0, 8);
    }
}

package git.chexson.chexsonsaeutils.bigint;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable magnitude-complete carrier for the wide solver's missing/used/emitted ledger state.
 *
 * <p>Captures, per {@link WideAmountKind}, the keys of a missing/used/emitted ledger trio whose
 * magnitude exceeds {@code WideCeilings.LONG_ACCOUNT}.
 *
 * <p>The backing maps are copied at capture into immutable maps, and
 * {@link #get(WideAmountKind, AEKey)} returns an immutable {@link BigInteger}. Only the ledger
 * components with at least one large key are kept; {@link #isEmpty()} means the captured ledgers
 * contributed no large state.
 */
public final class WideLedgerSnapshot {

    /**
     * Holds only kinds with at least one entry, and both the outer and inner maps are immutable.
     */
    private final Map<WideAmountKind, Map<AEKey, BigInteger>> byKind;

    private WideLedgerSnapshot(Map<WideAmountKind, Map<AEKey, BigInteger>> byKind) {
        this.byKind = byKind;
    }

    /** A snapshot with no large ledger state. */
    public static WideLedgerSnapshot empty() {
        return new WideLedgerSnapshot(Map.of());
    }

    /**
     * Builds a snapshot from an already-decoded per-kind map, copying it into an immutable
     * carrier. Used by the ledger wire codec to reconstruct a transported snapshot; an
     * empty entry is dropped, and a fully-empty map yields {@link #empty()}.
     */
    static WideLedgerSnapshot fromDecoded(Map<WideAmountKind, Map<AEKey, BigInteger>> decoded) {
        if (decoded == null || decoded.isEmpty()) {
            return empty();
        }
        var copy = new EnumMap<WideAmountKind, Map<AEKey, BigInteger>>(WideAmountKind.class);
        for (var entry : decoded.entrySet()) {
            // Null kinds, null buckets and empty buckets are dropped, so isEmpty() keeps meaning
            // that no kind holds a key.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // Map.copyOf throws on a null key or value inside a bucket.
            copy.put(entry.getKey(), Map.copyOf(entry.getValue()));
        }
        // Map.copyOf does not keep enum order, which is why toString walks WideAmountKind.values()
        // instead.
        return copy.isEmpty() ? empty() : new WideLedgerSnapshot(Map.copyOf(copy));
    }

    /** Whether no ledger component contributed any large key. */
    public boolean isEmpty() {
        return this.byKind.isEmpty();
    }

    /** The large-amount entries captured for {@code kind}; empty when that ledger had none. */
    public Map<AEKey, BigInteger> entries(WideAmountKind kind) {
        return this.byKind.getOrDefault(kind, Map.of());
    }

    /** The exact large amount captured for {@code key} in {@code kind}, or {@code null} when absent. */
    @Nullable
    public BigInteger get(WideAmountKind kind, AEKey key) {
        Map<AEKey, BigInteger> bucket = this.byKind.get(kind);
        return bucket == null ? null : bucket.get(key);
    }

    /**
     * Captures the snapshot of a missing/used/emitted ledger trio, retaining only the large keys.
     * A null or empty ledger contributes nothing.
     *
     * <p>The captured maps are copies, so the snapshot is independent of later mutation of the
     * source counters.
     */
    public static WideLedgerSnapshot capture(@Nullable WideKeyCounter missing,
                                             @Nullable WideKeyCounter used,
                                             @Nullable WideKeyCounter emitted) {
        var captured = new EnumMap<WideAmountKind, Map<AEKey, BigInteger>>(WideAmountKind.class);
        captureKind(captured, WideAmountKind.MISSING, missing);
        captureKind(captured, WideAmountKind.USED, used);
        captureKind(captured, WideAmountKind.EMIT, emitted);
        return captured.isEmpty() ? empty() : new WideLedgerSnapshot(Map.copyOf(captured));
    }

    @Override
    public String toString() {
        if (this.byKind.isEmpty()) {
            return "WideLedgerSnapshot[empty]";
        }
        var out = new StringBuilder("WideLedgerSnapshot{");
        boolean first = true;
        // Going by enum order gives a stable output order whatever the map's iteration order.
        for (WideAmountKind kind : WideAmountKind.values()) {
            Map<AEKey, BigInteger> entries = this.byKind.get(kind);
            if (entries == null) {
                continue;
            }
            if (!first) {
                out.append(", ");
            }
            first = false;
            out.append(kind.wireToken()).append('=').append(entries.size()).append(" keys");
        }
        return out.append("}").toString();
    }

    private static void captureKind(EnumMap<WideAmountKind, Map<AEKey, BigInteger>> target,
                                    WideAmountKind kind,
                                    @Nullable WideKeyCounter counter) {
        if (counter == null || counter.isEmpty()) {
            return;
        }
        Map<AEKey, BigInteger> large = null;
        for (AEKey key : counter.keys()) {
            // getExact returns the true BigInteger for promoted entries, not the clamped fast
            // cell.
            BigInteger exact = counter.getExact(key);
            // The test is by magnitude and strictly greater, so negative totals qualify and a
            // total equal to LONG_ACCOUNT is left out.
            if (exact.abs().compareTo(WideCeilings.LONG_ACCOUNT) > 0) {
                if (large == null) {
                    large = new HashMap<>();
                }
                large.put(key, exact);
            }
        }
        if (large != null) {
            // Values are exact BigIntegers, so nothing is lost beyond long range.
            target.put(kind, Map.copyOf(large));
        }
    }
}

// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountCollector: while open on a
// thread, storages listed through it report their exact amounts beside the long listing.
package cn.dancingsnow.neoecoae.crafting.display.terminal;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ExactAmountCollector {
    private static final ThreadLocal<Map<AEKey, ExactAmount>> OPEN = new ThreadLocal<>();

    private ExactAmountCollector() {}

    public static void begin() {
        if (OPEN.get() != null) throw new IllegalStateException("Exact amount collection is already open");
        OPEN.set(new LinkedHashMap<>());
    }

    /** Records exact amounts; an unbounded amount stays unbounded, finite ones add up. */
    public static void record(AEKey key, ExactAmount amount) {
        Map<AEKey, ExactAmount> open = OPEN.get();
        if (open == null) return;
        open.merge(key, amount, (a, b) -> a.infinite() || b.infinite() ? ExactAmount.unbounded() : ExactAmount.finite(a.value().add(b.value())));
    }

    /** Records what a storage that can report exact amounts holds. */
    public static void observe(MEStorage storage, KeyCounter listed) {
        if (storage instanceof ExactAmountSource source) source.neoecoae$visitExactAmounts(ExactAmountCollector::record);
    }

    public static Map<AEKey, ExactAmount> finish() {
        Map<AEKey, ExactAmount> open = OPEN.get();
        OPEN.remove();
        if (open == null) throw new IllegalStateException("Exact amount collection is not open");
        return Map.copyOf(open);
    }

    public static void abort() {
        OPEN.remove();
    }
}

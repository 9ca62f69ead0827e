/*
 * Captures, from a craft counter, only the patterns whose count lies outside the long range, as an
 * immutable map of exact values. When the counter is null, has no overflow or yields no such
 * pattern, the single shared empty snapshot is returned instead of a new object.
 */
package git.chexson.chexsonsaeutils.bigint;

import appeng.api.crafting.IPatternDetails;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable map of the out-of-long craft counts captured from a {@link WideCraftCounter}.
 */
public final class WideCraftSnapshot {
    private static final WideCraftSnapshot EMPTY = new WideCraftSnapshot(Map.of());

    private final Map<IPatternDetails, BigInteger> overLongTimes;

    private WideCraftSnapshot(Map<IPatternDetails, BigInteger> overLongTimes) {
        this.overLongTimes = overLongTimes;
    }

    public static WideCraftSnapshot empty() {
        return EMPTY;
    }

    public static WideCraftSnapshot capture(WideCraftCounter crafts) {
        if (crafts == null || !crafts.hasOverflow()) {
            return EMPTY;
        }
        Map<IPatternDetails, BigInteger> captured = null;
        for (IPatternDetails pattern : crafts.keys()) {
            PlanAmount times = crafts.getAmount(pattern);
            // getAmount builds each value through PlanAmount.of, which is wide only outside the
            // long range, so exactly the overflowed counts are copied.
            if (!times.isFast()) {
                if (captured == null) {
                    captured = new HashMap<>();
                }
                captured.put(pattern, times.exactValue());
            }
        }
        // Map.copyOf gives an unmodifiable copy, so callers of entries() cannot change the
        // snapshot.
        return captured == null ? EMPTY : new WideCraftSnapshot(Map.copyOf(captured));
    }

    public boolean isEmpty() {
        return this.overLongTimes.isEmpty();
    }

    public int size() {
        return this.overLongTimes.size();
    }

    public Map<IPatternDetails, BigInteger> entries() {
        return this.overLongTimes;
    }

    public @Nullable BigInteger get(IPatternDetails pattern) {
        return this.overLongTimes.get(pattern);
    }

    @Override
    public String toString() {
        return this.overLongTimes.isEmpty() ? "WideCraftSnapshot[empty]" : "WideCraftSnapshot" + this.overLongTimes;
    }
}

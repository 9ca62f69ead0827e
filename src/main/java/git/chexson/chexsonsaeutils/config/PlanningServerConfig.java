/*
 * Builds the server config spec for crafting planning once, in a static initializer, and exposes
 * typed reads of it. The algorithm order sits under planningAlgorithms and four journal memory
 * options sit under planningMemory. Each getter returns the live value once SPEC is loaded and the
 * declared default before that. Order handling runs through requireCompleteOrder (exact
 * permutation of DEFAULT_ORDER), normalizeOrder (clean up, else default) and setOrder (write,
 * save, roll back on failure).
 */
package git.chexson.chexsonsaeutils.config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PlanningServerConfig {

    public static final List<String> DEFAULT_ORDER = List.of("GRAPH", "NATIVE");
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.ConfigValue<List<? extends String>> ORDER;

    private static final ModConfigSpec.BooleanValue LOW_MEMORY;
    private static final ModConfigSpec.BooleanValue AUTO_SPILL;
    private static final ModConfigSpec.IntValue HEAP_RESERVE_MIB;
    private static final ModConfigSpec.ConfigValue<Integer> JOURNAL_PAGE_ENTRIES;

    private PlanningServerConfig() {
    }

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.comment("Server-side crafting planning algorithm order.")
                .translation("configuration.chexsonsaeutils.section.planningAlgorithms")
                .push("planningAlgorithms");

        // Keys sit under the pushed section, so this value lives at planningAlgorithms.order; the
        // pop below must run before the next push.
        ORDER = defineOrder(builder, "order", DEFAULT_ORDER);

        builder.pop();

        builder.comment("图求解内存配置：仅影响回滚日志，不改变规划结果或数量精度。")
                .push("planningMemory");

        LOW_MEMORY = builder.comment("低内存模式：将超出一页的回滚历史暂存到系统临时目录，可能降低求解速度。默认关闭。")
                .define("lowMemory", false);

        AUTO_SPILL = builder.comment("自动暂存：在堆余量不足或下次日志扩容侵入预留空间前，自动迁移现有日志到磁盘分页。默认开启。")
                .define("autoSpill", true);

        // The range check rejects values outside 16 to 16384; the default is 256.
        HEAP_RESERVE_MIB = builder.comment("自动暂存至少保留的堆空间，单位 MiB；实际预留取本值与最大堆 10% 的较大值。")
                .defineInRange("heapReserveMiB", 256, 16, 16384);

        // Accepted only as an Integer from 1024 to 1048576 with exactly one set bit, so 65536
        // passes while 1000 (below range) and 3000 (several bits) fail.
        JOURNAL_PAGE_ENTRIES = builder.comment(
                        "每个求解任务驻留的日志页条目数，必须为 2 的幂。默认 65536；越小越省堆内存，磁盘 I/O 越频繁。")
                .define("journalPageEntries", 65536, value ->
                        value instanceof Integer n && n >= 1024 && n <= 1048576
                                && Integer.bitCount(n) == 1);

        builder.pop();

        SPEC = builder.build();
    }

    /**
     * Checking isLoaded lets code read this before the config loads; it then gets the default,
     * false.
     */
    public static boolean lowMemory() {
        return SPEC.isLoaded() ? LOW_MEMORY.get() : LOW_MEMORY.getDefault();
    }

    public static boolean autoSpill() {
        return SPEC.isLoaded() ? AUTO_SPILL.get() : AUTO_SPILL.getDefault();
    }

    public static int heapReserveMiB() {
        return SPEC.isLoaded() ? HEAP_RESERVE_MIB.get() : HEAP_RESERVE_MIB.getDefault();
    }

    public static int journalPageEntries() {
        return SPEC.isLoaded() ? JOURNAL_PAGE_ENTRIES.get() : JOURNAL_PAGE_ENTRIES.getDefault();
    }

    public static List<String> order() {
        return readOrder(ORDER, DEFAULT_ORDER);
    }

    /**
     * Persists a validated order, restoring the previous in-memory value if saving fails.
     */
    public static void setOrder(List<String> order) {
        // Validation runs before the loaded check, so a bad list throws IllegalArgumentException
        // even when the spec is not loaded.
        List<String> validated = requireCompleteOrder(order);
        if (!SPEC.isLoaded()) {
            throw new IllegalStateException("Planning server config is not loaded");
        }
        List<? extends String> previous = ORDER.get();
        ORDER.set(validated);
        try {
            ORDER.save();
        } catch (RuntimeException exception) {
            // Restores the earlier in-memory value so a failed save leaves ORDER unchanged, then
            // rethrows to the caller.
            ORDER.set(previous);
            throw exception;
        }
    }

    /**
     * Trims and uppercases each entry, skips nulls and names outside DEFAULT_ORDER, then demands a
     * full permutation; [" native", "graph", "x"] becomes [NATIVE, GRAPH], while [GRAPH, graph]
     * turns into a duplicate and yields defaultOrder.
     */
    static List<String> normalizeOrder(List<? extends String> persistedOrder, List<String> defaultOrder) {
        if (persistedOrder == null) return defaultOrder;

        List<String> recognized = new ArrayList<>();
        for (String persisted : persistedOrder) {
            if (persisted == null) continue;
            String name = persisted.trim().toUpperCase(Locale.ROOT);
            if (DEFAULT_ORDER.contains(name)) {
                recognized.add(name);
            }
        }

        try {
            return requireCompleteOrder(recognized);
        } catch (IllegalArgumentException exception) {
            return defaultOrder;
        }
    }

    public static List<String> requireCompleteOrder(List<String> order) {
        if (order == null || order.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Planning algorithm order must not contain null");
        }

        Set<String> expected = new LinkedHashSet<>(DEFAULT_ORDER);
        Set<String> actual = new LinkedHashSet<>(order);
        // Rejects wrong length, duplicates and wrong names; [GRAPH, GRAPH] has length 2 but one
        // distinct entry, so it fails.
        if (order.size() != expected.size() || actual.size() != order.size() || !actual.equals(expected)) {
            throw new IllegalArgumentException("Planning algorithm order must be a complete permutation of " + expected);
        }
        return List.copyOf(order);
    }

    private static ModConfigSpec.ConfigValue<List<? extends String>> defineOrder(
            ModConfigSpec.Builder builder, String key, List<String> defaultOrder) {
        return builder.comment("A complete permutation of: " + String.join(", ", defaultOrder))
                .define(key, defaultOrder, PlanningServerConfig::isCompletePersistedOrder);
    }

    private static boolean isCompletePersistedOrder(Object value) {
        if (!(value instanceof List<?> list) || !list.stream().allMatch(String.class::isInstance)) return false;
        // Only lists that are already in normalized, complete form are accepted.
        @SuppressWarnings("unchecked")
        List<String> persistedOrder = (List<String>) list;
        // A list passes only if normalizing leaves it unchanged, so [graph, NATIVE] is refused
        // because it would become [GRAPH, NATIVE].
        return normalizeOrder(persistedOrder, DEFAULT_ORDER).equals(persistedOrder);
    }

    private static List<String> readOrder(ModConfigSpec.ConfigValue<List<? extends String>> value, List<String> defaultOrder) {
        // Before loading this reads the declared default; normalizing still guards against entries
        // that break the permutation rule.
        List<? extends String> persisted = SPEC.isLoaded() ? value.get() : value.getDefault();
        return normalizeOrder(persisted, defaultOrder);
    }
}

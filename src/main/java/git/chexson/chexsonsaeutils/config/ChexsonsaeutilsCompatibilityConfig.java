/*
 * Builds one NeoForge ModConfigSpec in a static initializer, declaring boolean and integer values
 * in three sections: graphPlanning, parallelCpu and machines. Each section is opened with push and
 * closed with pop, so its keys nest under that section. The value handles are public constants,
 * and callers read them through featureEnabled, boolValue, intValue or the named shortcuts. Each
 * of these checks SPEC.isLoaded and falls back to the value's declared default.
 */
package git.chexson.chexsonsaeutils.config;

import com.mojang.logging.LogUtils;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/**
 * Common config of the mod's optional features and planner limits. Every accessor returns the
 * declared default until the spec is loaded, so code that runs before config loading (class
 * initializers, tests) sees the defaults.
 */
public final class ChexsonsaeutilsCompatibilityConfig {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * This is built once when the class initializes, from every value below. Its isLoaded flag
     * decides whether the accessors read the loaded values or the defaults.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each handle is assigned once in the static block, and the accessors avoid calling get on one
     * before the spec is loaded.
     */
    public static final ModConfigSpec.BooleanValue GRAPH_PLANNING_ENABLED;
    public static final ModConfigSpec.BooleanValue GRAPH_PLANNING_LEXICOGRAPHIC;
    public static final ModConfigSpec.IntValue GRAPH_PLANNING_BUDGET_MILLIS;
    public static final ModConfigSpec.IntValue GRAPH_PLANNING_MAX_DEPTH;
    public static final ModConfigSpec.BooleanValue GRAPH_PLANNING_CLOSURE_GATE_ENABLED;
    public static final ModConfigSpec.BooleanValue GRAPH_PLANNING_TRACE_ENABLED;
    public static final ModConfigSpec.IntValue RECURSIVE_RING_MAX_MEMBERS;
    public static final ModConfigSpec.BooleanValue WIDE_AMOUNT_SOLVER_ENABLED;
    public static final ModConfigSpec.BooleanValue PARALLEL_CRAFTING_CPU_ENABLED;
    public static final ModConfigSpec.BooleanValue PARALLEL_CPU_DIAGNOSTICS_ENABLED;
    public static final ModConfigSpec.BooleanValue EXTREME_ASSEMBLER_ENABLED;
    public static final ModConfigSpec.IntValue EXTREME_ASSEMBLER_TOTAL_PATTERN_SLOTS;
    public static final ModConfigSpec.IntValue MAX_CUSTOM_PATTERN_PAGES;
    public static final ModConfigSpec.BooleanValue DYEABLE_PATTERNS_ENABLED;
    public static final ModConfigSpec.BooleanValue AE_DIRECT_PROCESSING_MACHINE_GENERIC_DISCOVERY_ENABLED;

    private ChexsonsaeutilsCompatibilityConfig() {
    }

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // push opens a section, and every define until the matching pop lands under it, so this
        // value's path is graphPlanning.graphPlanningEnabled.
        builder.comment("Graph crafting planner.").push("graphPlanning");
        GRAPH_PLANNING_ENABLED = builder.comment("Plan requests on networks with a parallel crafting CPU through the graph planner.")
                .define("graphPlanningEnabled", true);
        GRAPH_PLANNING_LEXICOGRAPHIC = builder.comment("Prefer routes in lexicographic order of their patterns.")
                .define("graphPlanningLexicographic", false);
        // The spec holds this value within 0 to 600000, defaulting to 5000; per the comment
        // written into the file, 0 means no time limit.
        GRAPH_PLANNING_BUDGET_MILLIS = builder.comment("Time budget of one graph planning attempt, in milliseconds; 0 means no limit.")
                .defineInRange("graphPlanningBudgetMillis", 5000, 0, 600_000);
        GRAPH_PLANNING_MAX_DEPTH = builder.comment("Deepest pattern chain the graph planner follows.")
                .defineInRange("graphPlanningMaxDepth", 64, 1, 4096);
        GRAPH_PLANNING_CLOSURE_GATE_ENABLED = builder.comment("Check that every finished plan's material use is covered before it is accepted.")
                .define("graphPlanningClosureGateEnabled", true);
        GRAPH_PLANNING_TRACE_ENABLED = builder.comment("Write verbose trace lines into the graph planner's diagnostics.")
                .define("graphPlanningTraceEnabled", false);
        RECURSIVE_RING_MAX_MEMBERS = builder.comment("Largest ring of self-feeding patterns that is planned as one unit.")
                .defineInRange("recursiveRingMaxMembers", 16, 1, 1024);
        WIDE_AMOUNT_SOLVER_ENABLED = builder.comment("Allow plans whose amounts exceed the long range.")
                .define("wideAmountSolverEnabled", true);
        builder.pop();

        builder.comment("Parallel crafting CPU.").push("parallelCpu");
        PARALLEL_CRAFTING_CPU_ENABLED = builder.comment("Enable the parallel crafting CPU.")
                .define("parallelCraftingCpuEnabled", true);
        PARALLEL_CPU_DIAGNOSTICS_ENABLED = builder.comment("Log the parallel CPU's diagnostics.")
                .define("parallelCpuDiagnosticsEnabled", false);
        builder.pop();

        builder.comment("Machines and patterns.").push("machines");
        EXTREME_ASSEMBLER_ENABLED = builder.comment("Enable the extreme assembler.")
                .define("extremeAssemblerEnabled", true);
        EXTREME_ASSEMBLER_TOTAL_PATTERN_SLOTS = builder.comment("Pattern slots of one extreme assembler.")
                .defineInRange("extremeAssemblerTotalPatternSlots", 1024, 1, 65536);
        // At the default of 4 pages of 36 slots each, a provider holds up to 144 pattern slots;
        // the range allows 1 to 64 pages.
        MAX_CUSTOM_PATTERN_PAGES = builder.comment("Most pattern pages (36 slots each) of a custom pattern provider.")
                .defineInRange("maxCustomPatternPages", 4, 1, 64);
        DYEABLE_PATTERNS_ENABLED = builder.comment("Tint encoded patterns with their dye colour.")
                .define("dyeablePatternsEnabled", true);
        AE_DIRECT_PROCESSING_MACHINE_GENERIC_DISCOVERY_ENABLED = builder
                .comment("Let the direct processing machine discover recipes of machines it has no adapter for.")
                .define("aeDirectProcessingMachineGenericDiscoveryEnabled", false);
        builder.pop();

        // build is called only after the last pop, once all three sections are closed.
        SPEC = builder.build();
    }

    /** The feature switch, or its default before the config is loaded. */
    public static boolean featureEnabled(ModConfigSpec.BooleanValue value, String name) {
        // Unlike boolValue, this path logs each fallback at debug level, with the caller-supplied
        // name and the default it used.
        if (!SPEC.isLoaded()) {
            LOGGER.debug("Config not loaded yet; {} uses its default {}", name, value.getDefault());
            return value.getDefault();
        }
        return value.get();
    }

    public static boolean boolValue(ModConfigSpec.BooleanValue value) {
        // This uses the same fallback as featureEnabled, without logging.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static int intValue(ModConfigSpec.IntValue value) {
        // Once loaded, this returns the value the spec holds within its declared range; before
        // that it returns the declared default, for example 64 for GRAPH_PLANNING_MAX_DEPTH.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Each shortcut from here on reads one fixed value through boolValue or intValue, so each also
     * returns its default before the spec is loaded.
     */
    public static boolean wideAmountSolverEnabled() {
        return boolValue(WIDE_AMOUNT_SOLVER_ENABLED);
    }

    public static int maxCustomPatternPages() {
        return intValue(MAX_CUSTOM_PATTERN_PAGES);
    }

    public static boolean graphPlanningTraceEnabled() {
        return boolValue(GRAPH_PLANNING_TRACE_ENABLED);
    }

    public static int graphPlanningMaxDepth() {
        return intValue(GRAPH_PLANNING_MAX_DEPTH);
    }

    public static boolean graphPlanningClosureGateEnabled() {
        return boolValue(GRAPH_PLANNING_CLOSURE_GATE_ENABLED);
    }

    public static int recursiveRingMaxMembers() {
        return intValue(RECURSIVE_RING_MAX_MEMBERS);
    }

    public static boolean parallelCpuDiagnosticsEnabled() {
        return boolValue(PARALLEL_CPU_DIAGNOSTICS_ENABLED);
    }
}

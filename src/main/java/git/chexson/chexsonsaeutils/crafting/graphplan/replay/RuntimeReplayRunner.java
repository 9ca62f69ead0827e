/*
 * Replays one captured crafting request through a chosen planner on a single background thread,
 * timing queueing, calculation, optional per-phase work and summary building. `run` submits one
 * sample. `runExperiment` chains cold, warmup and measured rounds so that each planner call starts
 * only after the previous one finished, and records every call into shared observation and order
 * lists. Those lists are then reduced to per-planner percentile statistics. Each successful plan
 * is turned into a sorted, hashed text fingerprint by `describe`, so plans from different planners
 * can be compared for equal content. `calculate` picks the planner path, and the NEOECOAE path is
 * reached only through reflection.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.replay;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingCalculation;
import appeng.menu.me.crafting.CraftingPlanSummary;

import com.mojang.serialization.JsonOps;

import git.chexson.chexsonsaeutils.crafting.graphplan.diag.GraphPlanningBudget;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanPostProcessor;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.PlanningAttemptResult;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.CraftGraph;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.GraphCompiler;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.LinearPlanner;
import git.chexson.chexsonsaeutils.crafting.graphplan.solve.SolveResult;
import git.chexson.chexsonsaeutils.crafting.recursive.RecursivePlanContract;
import git.chexson.chexsonsaeutils.crafting.recursive.SelectedInputsPlan;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.world.level.Level;

/** Runs one captured graph through production planning entries or independent planning/conversion. */
@SuppressWarnings("deprecation")
public final class RuntimeReplayRunner {
    /**
     * A single worker thread runs every sample one at a time, so timings of different planners
     * never overlap. The thread is a daemon so it does not keep the JVM alive. Time spent waiting
     * in this executor's queue is what `Result.queueNanos` reports.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        var thread = new Thread(runnable, "chexsonsaeutils-runtime-replay");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The method reference implements the requester's single method by returning an empty action
     * source, for the AE2_NATIVE calculation.
     */
    private static final ICraftingSimulationRequester REQUESTER = IActionSource::empty;

    /**
     * `commandName` is the text that `parse` matches. `productionEntry` is true for every planner
     * except LINEAR, which is also the only one sent through `independentGraphPlan` by
     * `calculate`.
     */
    public enum Planner {
        AE2_NATIVE("ae2-native", true),
        GRAPH("graph", true),
        LINEAR("linear", false),
        NEOECOAE("neoecoae", true);

        private final String commandName;
        private final boolean productionEntry;

        Planner(String commandName, boolean productionEntry) {
            this.commandName = commandName;
            this.productionEntry = productionEntry;
        }

        public String commandName() { return commandName; }
        public boolean productionEntry() { return productionEntry; }

        /**
         * Matching ignores case, so "Graph" selects GRAPH. The error message lists "all" as an
         * option, but `parse("all")` itself throws, so callers must handle that word before
         * calling it.
         */
        public static Planner parse(String value) {
            return Arrays.stream(values()).filter(planner -> planner.commandName.equalsIgnoreCase(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown planner '" + value + "'; expected " + commandNames() + ", all"));
        }

        public static String commandNames() {
            return String.join(", ", Arrays.stream(values()).map(Planner::commandName).toList());
        }
    }

    /**
     * `elapsedNanos` spans from submission to the finished summary, and `queueNanos` is the wait
     * before the worker started. The compile, solve, retention and convert fields are -1 when the
     * planner path does not measure them. `detail` is the text produced by `describe`.
     */
    public record Result(
        Planner planner,
        ICraftingPlan plan,
        CraftingPlanSummary summary,
        long elapsedNanos,
        long queueNanos,
        long calculationNanos,
        long compileNanos,
        long solveNanos,
        long retentionNanos,
        long convertNanos,
        long summaryNanos,
        String detail
    ) {}

    private record CalculationResult(
        ICraftingPlan plan,
        long compileNanos,
        long solveNanos,
        long retentionNanos,
        long convertNanos
    ) {
        /**
         * Used by the AE2_NATIVE and NEOECOAE paths, which return only a plan. The -1 values mark
         * phase timings as absent, and `statistics` filters them out.
         */
        private CalculationResult(ICraftingPlan plan) {
            this(plan, -1L, -1L, -1L, -1L);
        }
    }

    public record Sample(Planner planner, String phase, int round, Result result, String error) {
        /**
         * A sample counts as successful only when it has a result and no error message.
         * `appendRound` always fills exactly one of the two.
         */
        public boolean success() { return result != null && error == null; }
    }

    /**
     * Timing fields hold -1 when no successful sample supplied a value. `semanticSummary` is the
     * first successful sample's `detail`.
     */
    public record PlannerStatistics(
        Planner planner,
        int samples,
        int failures,
        double failureRate,
        long coldNanos,
        long p50Nanos,
        long p95Nanos,
        long maxNanos,
        long calculationP50Nanos,
        long compileP50Nanos,
        long solveP50Nanos,
        long retentionP50Nanos,
        long convertP50Nanos,
        long summaryP50Nanos,
        boolean semanticConsistent,
        String semanticSummary,
        String error
    ) {}

    public record Experiment(
        int warmups,
        int samples,
        List<String> executionOrder,
        List<Sample> observations,
        List<PlannerStatistics> statistics
    ) {}

    /**
     * Runs a single sample outside any experiment, so no rotation or statistics apply.
     */
    public static CompletableFuture<Result> run(CapturedPlanReplay.Loaded fixture, Planner planner, Level level) {
        return runSample(fixture, planner, level);
    }

    /**
     * Executes cold, warmup and sample rounds sequentially. The starting planner rotates between rounds.
     */
    public static CompletableFuture<Experiment> runExperiment(
        CapturedPlanReplay.Loaded fixture,
        List<Planner> planners,
        Level level,
        int warmups,
        int samples
    ) {
        // Both checks run before anything is queued, so bad arguments fail synchronously instead
        // of through the returned future.
        if (planners.isEmpty()) throw new IllegalArgumentException("at least one replay planner is required");
        if (warmups < 0 || samples < 1) throw new IllegalArgumentException("warmups must be >= 0 and samples must be >= 1");

        var selected = List.copyOf(planners);
        var observations = new ArrayList<Sample>();
        var executionOrder = new ArrayList<String>();
        // An already-completed future is the head of the chain that every round is appended to.
        CompletableFuture<Void> sequence = CompletableFuture.completedFuture(null);

        // `floorMod` keeps the start index in [0, size) even for a negative hash. With 3 planners
        // and a hash of -7, cold starts at index 2, warmup 0 uses seed 3, which is index 0, and so
        // on. Every later round therefore shifts the first planner by one place.
        int rotationSeed = Math.floorMod(fixture.target().hashCode(), selected.size());
        sequence = appendRound(sequence, fixture, selected, level, "cold", 0, rotationSeed, observations, executionOrder);
        for (int round = 0; round < warmups; round++) {
            sequence = appendRound(sequence, fixture, selected, level, "warmup", round, rotationSeed + 1 + round, observations, executionOrder);
        }
        for (int round = 0; round < samples; round++) {
            sequence = appendRound(sequence, fixture, selected, level, "sample", round, rotationSeed + 1 + warmups + round, observations, executionOrder);
        }
        // Runs only after every chained round has completed, so the shared lists are no longer
        // being added to when they are read.
        return sequence.thenApply(ignored -> {
            var measured = selected.stream()
                .map(planner -> statistics(planner, observations, samples))
                .toList();
            // The reference is the semantic summary of the first planner, in the caller's order,
            // that had any successful sample.
            String referenceSummary = measured.stream()
                .filter(result -> result.semanticSummary() != null)
                .map(PlannerStatistics::semanticSummary)
                .findFirst()
                .orElse(null);
            var validated = measured.stream()
                .map(result -> withCrossPlannerSemantics(result, referenceSummary))
                .toList();
            return new Experiment(warmups, samples, List.copyOf(executionOrder), List.copyOf(observations), validated);
        });
    }

    /**
     * A planner is marked consistent only when its own samples agreed with each other and its
     * summary equals the reference. If no planner succeeded, the reference is null and every
     * planner is marked inconsistent.
     */
    private static PlannerStatistics withCrossPlannerSemantics(PlannerStatistics result, String referenceSummary) {
        boolean semanticConsistent = result.semanticConsistent()
            && referenceSummary != null
            && referenceSummary.equals(result.semanticSummary());
        return new PlannerStatistics(
            result.planner(), result.samples(), result.failures(), result.failureRate(), result.coldNanos(),
            result.p50Nanos(), result.p95Nanos(), result.maxNanos(), result.calculationP50Nanos(),
            result.compileP50Nanos(), result.solveP50Nanos(), result.retentionP50Nanos(),
            result.convertP50Nanos(), result.summaryP50Nanos(), semanticConsistent,
            result.semanticSummary(), result.error());
    }

    private static CompletableFuture<Void> appendRound(
        CompletableFuture<Void> sequence,
        CapturedPlanReplay.Loaded fixture,
        List<Planner> planners,
        Level level,
        String phase,
        int round,
        int rotation,
        List<Sample> observations,
        List<String> executionOrder
    ) {
        // Each planner becomes its own `thenCompose` step, so a planner starts only after the
        // previous step's future completes, even across rounds.
        int start = Math.floorMod(rotation, planners.size());
        CompletableFuture<Void> result = sequence;
        for (int offset = 0; offset < planners.size(); offset++) {
            var planner = planners.get((start + offset) % planners.size());
            result = result.thenCompose(ignored -> {
                // The order entry is recorded when the step actually begins, not when it is
                // chained. `phase` and `round` are captured by the lambda for that later moment.
                executionOrder.add(phase + ":" + round + ":" + planner.commandName());
                // `handle` turns a failure into an error `Sample` and completes normally, so one
                // failing planner does not stop the remaining rounds.
                return runSample(fixture, planner, level).handle((sample, failure) -> {
                    observations.add(failure == null
                        ? new Sample(planner, phase, round, sample, null)
                        : new Sample(planner, phase, round, null, rootMessage(failure)));
                    return null;
                });
            });
        }
        return result;
    }

    private static CompletableFuture<Result> runSample(CapturedPlanReplay.Loaded fixture, Planner planner, Level level) {
        // The timestamp is taken on the caller's thread before queueing, so the gap to
        // `calculationStarted` measures the executor wait.
        long submittedNanos = System.nanoTime();
        return CompletableFuture.supplyAsync(() -> {
            long calculationStarted = System.nanoTime();
            var calculation = calculate(fixture, planner, level);
            long calculationCompleted = System.nanoTime();
            var plan = calculation.plan();
            // The exception is wrapped in `CompletionException`, and `rootMessage` unwraps it
            // again to report the inner exception's type and message.
            if (plan == null) throw new CompletionException(new IllegalStateException(planner.commandName + " returned null"));
            // The summary is built on the worker thread and timed separately as `summaryNanos`,
            // after calculation has ended.
            var summary = CraftingPlanSummary.fromJob(fixture.grid(), IActionSource.empty(), plan);
            long completedNanos = System.nanoTime();
            return new Result(
                planner, plan, summary, completedNanos - submittedNanos, calculationStarted - submittedNanos,
                calculationCompleted - calculationStarted, calculation.compileNanos(), calculation.solveNanos(),
                calculation.retentionNanos(), calculation.convertNanos(), completedNanos - calculationCompleted,
                describe(fixture, plan, summary));
        }, EXECUTOR);
    }

    /**
     * Only "sample" phase observations are measured. `failures` is the expected count minus the
     * successes, so samples that were never recorded also count as failures.
     */
    private static PlannerStatistics statistics(Planner planner, List<Sample> observations, int expectedSamples) {
        var measured = observations.stream()
            .filter(sample -> sample.planner() == planner && sample.phase().equals("sample"))
            .toList();
        var successful = measured.stream().filter(Sample::success).map(Sample::result).toList();
        int failures = expectedSamples - successful.size();
        // Every array is sorted ascending because `percentile` indexes a sorted array directly.
        long[] elapsed = successful.stream().mapToLong(Result::elapsedNanos).sorted().toArray();
        long[] calculation = successful.stream().mapToLong(Result::calculationNanos).sorted().toArray();
        // Negative values are the -1 markers for phases a planner did not time, so a planner
        // without such phases gets -1 from `percentile`.
        long[] compile = successful.stream().mapToLong(Result::compileNanos).filter(value -> value >= 0).sorted().toArray();
        long[] solve = successful.stream().mapToLong(Result::solveNanos).filter(value -> value >= 0).sorted().toArray();
        long[] retention = successful.stream().mapToLong(Result::retentionNanos).filter(value -> value >= 0).sorted().toArray();
        long[] convert = successful.stream().mapToLong(Result::convertNanos).filter(value -> value >= 0).sorted().toArray();
        long[] summary = successful.stream().mapToLong(Result::summaryNanos).sorted().toArray();
        var cold = observations.stream().filter(sample -> sample.planner() == planner && sample.phase().equals("cold")).findFirst().orElse(null);
        // Consistency means every successful sample produced exactly the same `detail` text as the
        // first one, including its hash, byte count and summary entry count.
        String semanticSummary = successful.isEmpty() ? null : successful.get(0).detail();
        boolean semanticConsistent = semanticSummary != null
            && successful.stream().allMatch(result -> semanticSummary.equals(result.detail()));
        // The first failing measured sample's error takes priority. The cold-round error is
        // reported only when all measured samples succeeded.
        String error = measured.stream().filter(sample -> !sample.success()).map(Sample::error).findFirst().orElse(null);
        if (error == null && cold != null && !cold.success()) error = cold.error();
        return new PlannerStatistics(
            planner, expectedSamples, failures, failures / (double) expectedSamples,
            cold == null || !cold.success() ? -1L : cold.result().elapsedNanos(), percentile(elapsed, 50), percentile(elapsed, 95),
            elapsed.length == 0 ? -1L : elapsed[elapsed.length - 1],
            percentile(calculation, 50), percentile(compile, 50), percentile(solve, 50), percentile(retention, 50),
            percentile(convert, 50), percentile(summary, 50), semanticConsistent, semanticSummary, error);
    }

    /**
     * Nearest-rank percentile, where the index is ceil(p/100 × n) − 1, clamped to the array. With
     * 5 values, p95 gives ceil(4.75) − 1 = 4, the maximum, and p50 gives index 2. With 4 values,
     * p50 gives index 1, the lower middle. An empty array returns -1.
     */
    private static long percentile(long[] sorted, int percentile) {
        if (sorted.length == 0) return -1;
        int index = (int) Math.ceil(percentile / 100.0 * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(index, sorted.length - 1))];
    }

    private static CalculationResult calculate(CapturedPlanReplay.Loaded fixture, Planner planner, Level level) {
        // Every path asks for the fixture's target and amount with `REPORT_MISSING_ITEMS`. The
        // AE2_NATIVE calculation's `run()` executes synchronously on the worker thread.
        return switch (planner) {
            case AE2_NATIVE -> new CalculationResult(new CraftingCalculation(level, fixture.grid(), REQUESTER,
                new GenericStack(fixture.target(), fixture.amount()), CalculationStrategy.REPORT_MISSING_ITEMS).run());
            case GRAPH -> productionGraphPlan(fixture, level);
            case LINEAR -> independentGraphPlan(fixture, graph -> LinearPlanner.solve(graph,
                CalculationStrategy.REPORT_MISSING_ITEMS, fixture.amount()));
            case NEOECOAE -> new CalculationResult(NeoEcoAeRuntimeAdapter.calculate(fixture));
        };
    }

    /**
     * Compile time here is the time taken to create the session. Solve, retention and convert
     * times are read from the budget object that the session was given.
     */
    private static CalculationResult productionGraphPlan(CapturedPlanReplay.Loaded fixture, Level level) {
        long started = System.nanoTime();
        var budget = new GraphPlanningBudget(0L);
        var session = GraphPlanningSession.create(fixture.craftingService(), fixture.stock(), fixture.target(),
            CalculationStrategy.REPORT_MISSING_ITEMS, budget, level, true, fixture.storage(), fixture.grid());
        long compileCompleted = System.nanoTime();
        // The first attempt solves under `ENFORCED`. The session alone decides whether to retry
        // with `EXEMPT`, and only the final attempt's outcome is kept.
        PlanningAttemptResult attempt = session.solve(fixture.amount(), GraphPlanningSession.BudgetPolicy.ENFORCED);
        if (session.shouldRetryWithoutBudget(false, attempt)) {
            attempt = session.solve(fixture.amount(), GraphPlanningSession.BudgetPolicy.EXEMPT);
        }
        // A decline, or a handled attempt without a plan, becomes an exception, which
        // `appendRound` records as a failed sample.
        if (!attempt.handled() || attempt.plan() == null) {
            throw new IllegalStateException("production graph entry declined: " + attempt.declineReason());
        }
        // Convert time adds the budget's recorded and current CONVERT readings.
        return new CalculationResult(
            attempt.plan(), compileCompleted - started, budget.phaseNanos(GraphPlanningBudget.Phase.SOLVE),
            budget.phaseNanos(GraphPlanningBudget.Phase.RETENTION),
            budget.phaseNanos(GraphPlanningBudget.Phase.CONVERT)
                + budget.currentPhaseNanos(GraphPlanningBudget.Phase.CONVERT));
    }

    /**
     * Each stage is timed separately, and a decline at any stage throws with that stage's reason.
     */
    private static CalculationResult independentGraphPlan(CapturedPlanReplay.Loaded fixture, GraphCalculation calculation) {
        long compileStarted = System.nanoTime();
        CraftGraph graph = GraphCompiler.compile(fixture.craftingService(), fixture.stock(), fixture.target(), null);
        long compileCompleted = System.nanoTime();
        if (graph.hasDeclined()) throw new IllegalStateException("graph compile declined: " + graph.declineReason());
        long solveStarted = System.nanoTime();
        SolveResult result = calculation.solve(graph);
        long solveCompleted = System.nanoTime();
        if (result.hasDeclined()) throw new IllegalStateException("planner declined: " + result.declineReason());
        // Reconciliation with storage falls between the solve and retention timestamps. It is
        // therefore counted in no phase field, only in the overall calculation time.
        result = GraphPlanPostProcessor.reconcileMissingWithStorage(result, fixture.storage(), fixture.craftingService());
        long retentionStarted = System.nanoTime();
        // `applyRetention` returns null when it accepts the result, otherwise the reason for
        // declining.
        String retentionDecline = GraphPlanPostProcessor.applyRetention(result, graph, fixture.amount());
        long retentionCompleted = System.nanoTime();
        if (retentionDecline != null) throw new IllegalStateException("planner declined: " + retentionDecline);
        // The conversion decline check sits inside the convert timing window, so its cost counts
        // as convert time.
        long convertStarted = System.nanoTime();
        String conversionDecline = GraphPlanPostProcessor.conversionDecline(result);
        if (conversionDecline != null) throw new IllegalStateException("planner declined: " + conversionDecline);
        var plan = GraphPlanPostProcessor.convert(result, graph);
        long convertCompleted = System.nanoTime();
        return new CalculationResult(plan, compileCompleted - compileStarted, solveCompleted - solveStarted,
            retentionCompleted - retentionStarted, convertCompleted - convertStarted);
    }

    /**
     * The hash covers the full canonical text, including recursive and selected-input data, which
     * the readable fields here omit. Because `statistics` compares this whole string, any
     * differing field makes samples inconsistent.
     */
    private static String describe(CapturedPlanReplay.Loaded fixture, ICraftingPlan plan, CraftingPlanSummary summary) {
        final String canonical = canonicalPlan(fixture, plan);
        return "sha256=" + sha256(canonical)
            + ", bytes=" + plan.bytes()
            + ", simulation=" + plan.simulation()
            + ", multiplePaths=" + plan.multiplePaths()
            + ", finalOutput=" + stack(fixture, plan.finalOutput())
            + ", used=" + entries(fixture, plan.usedItems())
            + ", emitted=" + entries(fixture, plan.emittedItems())
            + ", missing=" + entries(fixture, plan.missingItems())
            + ", patterns=" + patternEntries(fixture, plan.patternTimes())
            + ", summaryEntries=" + summary.getEntries().size();
    }

    /**
     * Every collection is written in sorted text form, so the same plan content gives the same
     * text regardless of iteration order. Recursive and selected-input sections appear only when
     * the plan implements those interfaces, with an empty or false marker otherwise.
     */
    private static String canonicalPlan(CapturedPlanReplay.Loaded fixture, ICraftingPlan plan) {
        var canonical = new StringBuilder(16_384);
        canonical.append("final=").append(stack(fixture, plan.finalOutput())).append('\n');
        canonical.append("bytes=").append(plan.bytes()).append('\n');
        canonical.append("simulation=").append(plan.simulation()).append('\n');
        canonical.append("multiplePaths=").append(plan.multiplePaths()).append('\n');
        canonical.append("used=").append(entries(fixture, plan.usedItems())).append('\n');
        canonical.append("emitted=").append(entries(fixture, plan.emittedItems())).append('\n');
        canonical.append("missing=").append(entries(fixture, plan.missingItems())).append('\n');
        canonical.append("patterns=").append(patternEntries(fixture, plan.patternTimes())).append('\n');
        if (plan instanceof RecursivePlanContract recursive) {
            canonical.append("recursive=true\n");
            canonical.append("recursiveFinal=").append(recursive.chexsonsaeutils$dyeableRecursiveFinalOutputAmount()).append('\n');
            canonical.append("recursiveInitial=").append(entries(fixture, recursive.chexsonsaeutils$dyeableRecursiveInitialItems())).append('\n');
            canonical.append("recursiveInternal=").append(entries(fixture, recursive.chexsonsaeutils$dyeableRecursiveInternalItems())).append('\n');
        } else {
            canonical.append("recursive=false\n");
        }
        if (plan instanceof SelectedInputsPlan selected) {
            canonical.append("selectedInputs=").append(selectedEntries(fixture, selected.chexsonsaeutils$dyeableSelectedPatternInputs())).append('\n');
        } else {
            canonical.append("selectedInputs=").append('\n');
        }
        return canonical.toString();
    }

    /**
     * Entries are sorted by their text, so the counter's iteration order never changes the result.
     * An empty counter yields an empty string.
     */
    private static String entries(CapturedPlanReplay.Loaded fixture, KeyCounter counter) {
        var entries = new ArrayList<String>();
        for (var entry : counter) {
            entries.add(key(fixture, entry.getKey()) + ":" + entry.getLongValue());
        }
        entries.sort(null);
        return String.join(";", entries);
    }

    /**
     * Patterns are identified by their content fingerprint rather than object identity, so equal
     * patterns from different planners produce the same text.
     */
    private static String patternEntries(CapturedPlanReplay.Loaded fixture, Map<IPatternDetails, Long> patterns) {
        var entries = new ArrayList<String>();
        for (var entry : patterns.entrySet()) {
            entries.add(pattern(fixture, entry.getKey()) + ":" + entry.getValue());
        }
        entries.sort(null);
        return String.join(";", entries);
    }

    /**
     * Inputs inside each pattern and the pattern entries themselves are both sorted, giving a
     * stable string for the nested maps.
     */
    private static String selectedEntries(
        CapturedPlanReplay.Loaded fixture,
        Map<AEItemKey, Map<AEKey, Long>> selectedInputs
    ) {
        var entries = new ArrayList<String>();
        for (var patternEntry : selectedInputs.entrySet()) {
            var inputs = new ArrayList<String>();
            for (var input : patternEntry.getValue().entrySet()) {
                inputs.add(key(fixture, input.getKey()) + ":" + input.getValue());
            }
            inputs.sort(null);
            entries.add(key(fixture, patternEntry.getKey()) + "[" + String.join(";", inputs) + "]");
        }
        entries.sort(null);
        return String.join(";", entries);
    }

    private static String stack(CapturedPlanReplay.Loaded fixture, GenericStack stack) {
        // A null stack becomes the literal text "null", so a plan without a final output still
        // produces a canonical string.
        return stack == null ? "null" : key(fixture, stack.what()) + ":" + stack.amount();
    }

    /**
     * Outputs and each input's candidate list are sorted, but the inputs themselves keep their
     * declared order. A pattern that lists the same inputs in another order therefore gets a
     * different fingerprint.
     */
    private static String pattern(CapturedPlanReplay.Loaded fixture, IPatternDetails pattern) {
        var fingerprint = new StringBuilder();
        fingerprint.append(key(fixture, pattern.getDefinition())).append("|outputs=");
        var outputs = pattern.getOutputs().stream().map(output -> stack(fixture, output)).sorted().toList();
        fingerprint.append(String.join(";", outputs)).append("|inputs=");
        for (var input : pattern.getInputs()) {
            var candidates = Arrays.stream(input.getPossibleInputs())
                .map(candidate -> stack(fixture, candidate)).sorted().toList();
            fingerprint.append(input.getMultiplier()).append('[').append(String.join(";", candidates)).append("];");
        }
        return fingerprint.toString();
    }

    private static String key(CapturedPlanReplay.Loaded fixture, AEKey key) {
        // Keys are encoded to JSON with the fixture's registries, which gives a stable textual
        // identity. `getOrThrow` makes an unencodable key fail the whole sample.
        var encoded = AEKey.CODEC.encodeStart(fixture.registries().createSerializationContext(JsonOps.INSTANCE), key)
            .getOrThrow();
        return encoded.toString();
    }

    private static String sha256(String value) {
        try {
            // The digest is written as lowercase hex, two characters per byte, giving 64
            // characters. Masking with 0xff turns each signed byte into 0–255 before formatting.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            var result = new StringBuilder(digest.length * 2);
            for (byte part : digest) result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return result.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Only nested `CompletionException` wrappers are peeled off. For example, a wrapped
     * `IllegalStateException("planner declined: x")` becomes "IllegalStateException: planner
     * declined: x".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException && current.getCause() != null) current = current.getCause();
        String message = current.getMessage();
        return current.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * Reflection keeps the adapter optional.
     */
    private static final class NeoEcoAeRuntimeAdapter {
        private static final String SERVICE = "cn.dancingsnow.neoecoae.impl.crafting.planner.ECOCraftingPlannerService";
        private static final String CANCELLATION = "cn.dancingsnow.neoecoae.impl.crafting.planner.ECOCancellation";

        /**
         * The steps run in a fixed order: load classes, read the static `NONE` value, create a
         * service, create a session from the fixture's service, target and stock, then
         * `ensureCompiled` and `plan` on the result. Only a status equal to SUCCESS, ignoring
         * case, together with an `ICraftingPlan` and no execution error, is accepted.
         * `String.valueOf` turns a null status into "null", which then fails the check.
         */
        private static ICraftingPlan calculate(CapturedPlanReplay.Loaded fixture) {
            try {
                var loader = RuntimeReplayRunner.class.getClassLoader();
                var serviceClass = Class.forName(SERVICE, true, loader);
                var cancellationClass = Class.forName(CANCELLATION, true, loader);
                var cancellation = cancellationClass.getField("NONE").get(null);
                var service = serviceClass.getDeclaredConstructor().newInstance();
                var createSession = serviceClass.getMethod("createSession", ICraftingService.class,
                    AEKey.class, KeyCounter.class, boolean.class);
                var session = invoke(createSession, service, fixture.craftingService(), fixture.target(), fixture.stock(), true);
                // `getDeclaredMethod` looks only on the session's concrete class, and
                // `setAccessible` allows calling it even when it is not public.
                var ensureCompiled = session.getClass().getDeclaredMethod("ensureCompiled", cancellationClass);
                ensureCompiled.setAccessible(true);
                invoke(ensureCompiled, session, cancellation);
                var plan = session.getClass().getMethod("plan", long.class, boolean.class, cancellationClass);
                var result = invoke(plan, session, fixture.amount(), false, cancellation);
                String status = String.valueOf(invokeRequired(result, "status"));
                if (!"SUCCESS".equals(status.toUpperCase(Locale.ROOT))) {
                    throw new IllegalStateException("NeoECOAE status " + status);
                }
                var craftingPlan = invokeRequired(result, "plan");
                if (!(craftingPlan instanceof ICraftingPlan typedPlan)) {
                    throw new IllegalStateException("NeoECOAE SUCCESS returned no ICraftingPlan");
                }
                var executionError = invokeRequired(result, "executionPlanError");
                if (executionError != null) throw new IllegalStateException("NeoECOAE execution plan error: " + executionError);
                return typedPlan;
            } catch (ClassNotFoundException | NoClassDefFoundError unavailable) {
                throw new IllegalStateException("NeoECOAE unavailable: optional mod/classes are not installed", unavailable);
            } catch (ReflectiveOperationException | LinkageError failure) {
                throw new IllegalStateException("NeoECOAE unavailable: incompatible reflective API", failure);
            }
        }

        /**
         * Calls a public no-argument accessor by name. A null target throws first, so a missing
         * result is reported clearly.
         */
        private static Object invokeRequired(Object target, String method) throws ReflectiveOperationException {
            if (target == null) throw new IllegalStateException("NeoECOAE returned null");
            var accessor = target.getClass().getMethod(method);
            return invoke(accessor, target);
        }

        /**
         * Runtime exceptions and errors thrown inside the target are rethrown unwrapped, so their
         * own messages reach `rootMessage`. Only checked causes stay wrapped and end up reported
         * by `calculate` as an incompatible API.
         */
        private static Object invoke(
            Method method,
            Object target,
            Object... arguments
        ) throws ReflectiveOperationException {
            try {
                return method.invoke(target, arguments);
            } catch (InvocationTargetException failure) {
                Throwable cause = failure.getCause();
                if (cause instanceof RuntimeException runtime) throw runtime;
                if (cause instanceof Error error) throw error;
                throw failure;
            }
        }
    }

    /**
     * Lets a solver be passed as a lambda into `independentGraphPlan`, as the LINEAR case does
     * with `LinearPlanner.solve`.
     */
    @FunctionalInterface
    private interface GraphCalculation {
        SolveResult solve(CraftGraph graph);
    }
}

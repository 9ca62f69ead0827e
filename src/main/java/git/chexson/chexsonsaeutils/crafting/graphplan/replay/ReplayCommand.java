/*
 * Registers a permission-gated "replay" server command with list, run and report subcommands that
 * work on JSON capture files in a configurable directory. Captures are found by scanning that
 * directory and reading only their metadata. run then loads the full fixture and starts an
 * asynchronous experiment; when it finishes, the callback moves back to the server thread, stores
 * a Report in the in-memory REPORTS map and writes it as "<id>-latest.json". report shows the
 * in-memory report for a capture id first and otherwise falls back to that file, so a report still
 * exists after REPORTS is lost with the JVM. Directories, the default planner and the warmup and
 * sample counts come from system properties read on every call.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.replay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

public final class ReplayCommand {
    /**
     * Property names read through System.getProperty each time a subcommand runs, so changing them
     * needs no restart; relative directory values are resolved against the world root folder.
     */
    public static final String CAPTURE_DIRECTORY_PROPERTY = "chexsonsaeutils.replay.captureDir";
    public static final String REPORT_DIRECTORY_PROPERTY = "chexsonsaeutils.replay.reportDir";
    public static final String DEFAULT_PLANNER_PROPERTY = "chexsonsaeutils.replay.planner";
    public static final String WARMUPS_PROPERTY = "chexsonsaeutils.replay.warmups";
    public static final String SAMPLES_PROPERTY = "chexsonsaeutils.replay.samples";

    /**
     * Pretty printing is used both for report files and for the JSON sent back to chat by the
     * report subcommand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Latest report per capture id, written only inside the completion callback and read by
     * report; a later run of the same capture replaces the earlier entry, and nothing here reloads
     * it after the JVM exits.
     */
    private static final ConcurrentHashMap<String, Report> REPORTS = new ConcurrentHashMap<>();

    private ReplayCommand() {
    }

    /**
     * Tree: replay list, replay run <capture> [planner], replay report <capture>, all needing
     * permission level 2; run without a planner uses the planner property, default "linear".
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("replay")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("list")
                        .executes(context -> list(context.getSource())))
                .then(Commands.literal("run")
                        .then(Commands.argument("capture", StringArgumentType.word())
                                .executes(context -> run(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "capture"),
                                        System.getProperty(DEFAULT_PLANNER_PROPERTY, "linear")))
                                .then(Commands.argument("planner", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // "all" is not a Planner value; run checks for it
                                            // case-insensitively and expands it to every planner
                                            // before Planner.parse would see it.
                                            builder.suggest("all");
                                            for (RuntimeReplayRunner.Planner planner : RuntimeReplayRunner.Planner.values()) {
                                                builder.suggest(planner.commandName());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> run(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "capture"),
                                                StringArgumentType.getString(context, "planner"))))))
                .then(Commands.literal("report")
                        .then(Commands.argument("capture", StringArgumentType.word())
                                .executes(context -> report(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "capture")))));
    }

    /**
     * Returns the number of captures listed as the command result, and 0 both for an empty
     * directory and for an I/O failure.
     */
    private static int list(CommandSourceStack source) {
        Path directory = captureDirectory(source);
        try {
            List<Capture> captures = captures(directory);
            if (captures.isEmpty()) {
                source.sendSuccess(() -> Component.literal("No replay captures in " + directory), false);
                return 0;
            }
            for (Capture capture : captures) {
                // Each capture is sent as its own chat line, without broadcasting to other
                // operators.
                source.sendSuccess(() -> Component.literal(capture.id()
                                + " - schema=" + capture.schemaVersion()
                                + ", target=" + capture.target()
                                + ", amount=" + capture.amount()
                                + ", file=" + capture.file().getFileName()),
                        false);
            }
            return captures.size();
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Failed to list replay captures: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Returns 1 as soon as the experiment is started, not when it ends; the outcome arrives later
     * as chat messages and a report file.
     */
    private static int run(CommandSourceStack source, String captureArgument, String plannerArgument) {
        List<RuntimeReplayRunner.Planner> planners;
        Capture capture;
        try {
            // An IllegalArgumentException from planner parsing or capture lookup is shown as its
            // bare message, while other runtime errors, for example from reading capture JSON, are
            // caught below and wrapped with the root cause.
            planners = "all".equalsIgnoreCase(plannerArgument)
                    ? List.of(RuntimeReplayRunner.Planner.values())
                    : List.of(RuntimeReplayRunner.Planner.parse(plannerArgument));
            capture = resolveCapture(captureDirectory(source), captureArgument);
        } catch (IllegalArgumentException | IOException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.literal("Failed to read replay capture "
                    + captureArgument + ": " + rootMessage(exception)));
            return 0;
        }

        // Property parsing errors are IllegalArgumentExceptions, so bad warmup or sample values
        // end up in the "Failed to configure" branch; defaults are 2 warmups and 8 samples, and
        // warmups may be 0 but samples must be at least 1.
        CapturedPlanReplay.Loaded fixture;
        int warmups;
        int samples;
        try {
            fixture = CapturedPlanReplay.load(capture.file(), source.registryAccess());
            warmups = nonNegativeProperty(WARMUPS_PROPERTY, 2);
            samples = positiveProperty(SAMPLES_PROPERTY, 8);
        } catch (IOException | RuntimeException exception) {
            source.sendFailure(Component.literal("Failed to configure replay "
                    + capture.id() + ": " + rootMessage(exception)));
            return 0;
        }

        // Names are joined from the requested planners here because a failed experiment has no
        // statistics to take them from; the failure report reuses this string.
        String plannerNames = String.join(",", planners.stream()
                .map(RuntimeReplayRunner.Planner::commandName).toList());
        source.sendSuccess(() -> Component.literal("Started replay " + capture.id()
                        + " with " + plannerNames
                        + " (patterns=" + fixture.patternCount()
                        + ", keys=" + fixture.keyCount()
                        + ", warmups=" + warmups
                        + ", samples=" + samples
                        + ", authoritative=" + fixture.authoritativePerformance() + ")"),
                true);

        // The completion callback may run on another thread, so server().execute queues the
        // REPORTS update, the file write and the chat messages onto the server thread.
        RuntimeReplayRunner.runExperiment(fixture, planners, source.getLevel(), warmups, samples)
                .whenComplete((experiment, exception) -> source.getServer().execute(() -> {
                    if (exception != null) {
                        // The exception passed to whenComplete may wrap the real error, so
                        // rootMessage digs down to the innermost cause.
                        String message = rootMessage(exception);
                        Report report = Report.failure(capture, plannerNames, fixture, message);
                        REPORTS.put(capture.id(), report);
                        // On failure the written path is not used; writeReport sends its own
                        // failure message if the file cannot be written.
                        writeReport(source, report);
                        source.sendFailure(Component.literal("Replay " + capture.id()
                                + " failed: " + message));
                        return;
                    }
                    Report report = Report.success(capture, fixture, experiment);
                    REPORTS.put(capture.id(), report);
                    // written is null when writing failed, and the completion message then leaves
                    // out the report path.
                    Path written = writeReport(source, report);
                    source.sendSuccess(() -> Component.literal("Replay " + capture.id()
                                    + " completed: " + summarize(experiment)
                                    + (written == null ? "" : ", report=" + written)),
                            true);
                }));
        return 1;
    }

    /**
     * Looks up the in-memory report before the file, so a run in this session takes precedence
     * over an older file; a stored failure returns 0, while a report read from disk always returns
     * 1 whatever its success field says.
     */
    private static int report(CommandSourceStack source, String captureArgument) {
        try {
            Capture capture = resolveCapture(captureDirectory(source), captureArgument);
            Report current = REPORTS.get(capture.id());
            if (current == null) {
                Path reportFile = reportPath(source, capture.id());
                if (!Files.isRegularFile(reportFile)) {
                    source.sendFailure(Component.literal("No replay report for "
                            + capture.id() + "; run it first"));
                    return 0;
                }
                // The file is parsed and re-serialized, so it is shown pretty-printed in chat even
                // if it was stored compactly.
                try (Reader reader = Files.newBufferedReader(reportFile, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    source.sendSuccess(() -> Component.literal(GSON.toJson(json)), false);
                }
                return 1;
            }
            source.sendSuccess(() -> Component.literal(GSON.toJson(current.toJson())), false);
            return current.success() ? 1 : 0;
        } catch (IllegalArgumentException exception) {
            source.sendFailure(Component.literal(exception.getMessage()));
            return 0;
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Failed to read replay report: " + exception.getMessage()));
            return 0;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.literal("Failed to read replay report: " + rootMessage(exception)));
            return 0;
        }
    }

    /**
     * A missing directory yields an empty list rather than an error; only regular ".json" files
     * directly inside the directory are considered, and files that fail to read or lack capture
     * fields are left out.
     */
    private static List<Capture> captures(Path directory) throws IOException {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        List<Capture> result = new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .toList()) {
                try {
                    result.add(readMetadata(file));
                } catch (IOException | RuntimeException ignored) {
                    // JSON files that are not replay captures are skipped.
                }
            }
        }
        // Sorting by path gives a stable order for list output and decides which capture wins in
        // resolveCapture when several share an id.
        result.sort(Comparator.comparing(Capture::file));
        return List.copyOf(result);
    }

    /**
     * A file counts as a capture only if its root object has keys, patterns and target; a root
     * that is not an object throws a runtime exception, which the callers treat as "not a
     * capture".
     */
    private static Capture readMetadata(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (!root.has("keys") || !root.has("patterns") || !root.has("target")) {
                throw new IOException("not a replay capture");
            }
            // Missing fields get defaults: id from the file name, schema 1, amount 0; for
            // "craft-01.json" without captureId the id becomes "craft-01".
            String fallback = stripExtension(file.getFileName().toString());
            return new Capture(
                    root.has("captureId") ? root.get("captureId").getAsString() : fallback,
                    file,
                    root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 1,
                    root.get("target").getAsInt(),
                    root.has("amount") ? root.get("amount").getAsLong() : 0L,
                    objectOrEmpty(root, "environment"),
                    objectOrEmpty(root, "integrity"));
        }
    }

    /**
     * Returns a copy of the named member when it is a JSON object, and a fresh empty object when
     * it is absent or of another type, such as an array.
     */
    private static JsonObject objectOrEmpty(JsonObject root, String name) {
        return root.has(name) && root.get(name).isJsonObject()
                ? root.getAsJsonObject(name).deepCopy()
                : new JsonObject();
    }

    /**
     * Tries the argument as an exact file name, then with ".json" appended, then scans for a
     * case-insensitive match on capture id or file stem; for "foo" that means foo, then foo.json,
     * then the scan.
     */
    private static Capture resolveCapture(Path directory, String argument) throws IOException {
        Path direct = directory.resolve(argument).normalize();
        // The normalized path must stay under the directory, so an argument like "../other" is not
        // opened directly and falls through to the scan.
        if (direct.startsWith(directory.normalize()) && Files.isRegularFile(direct)) {
            return readMetadata(direct);
        }
        Path json = directory.resolve(argument + ".json").normalize();
        if (json.startsWith(directory.normalize()) && Files.isRegularFile(json)) {
            return readMetadata(json);
        }
        // The scan re-reads every capture file; the first match in path order is returned.
        for (Capture capture : captures(directory)) {
            if (capture.id().equalsIgnoreCase(argument)
                    || stripExtension(capture.file().getFileName().toString()).equalsIgnoreCase(argument)) {
                return capture;
            }
        }
        throw new IllegalArgumentException("Replay capture not found: " + argument);
    }

    /**
     * Default "logs", resolved under the world root when relative; an absolute property value is
     * used as is after normalization.
     */
    private static Path captureDirectory(CommandSourceStack source) {
        String configured = System.getProperty(CAPTURE_DIRECTORY_PROPERTY, "logs");
        Path configuredPath = Path.of(configured);
        return configuredPath.isAbsolute()
                ? configuredPath.normalize()
                : source.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve(configuredPath).normalize();
    }

    /**
     * Default "logs/replay-reports", resolved the same way as the capture directory.
     */
    private static Path reportDirectory(CommandSourceStack source) {
        String configured = System.getProperty(REPORT_DIRECTORY_PROPERTY, "logs/replay-reports");
        Path configuredPath = Path.of(configured);
        return configuredPath.isAbsolute()
                ? configuredPath.normalize()
                : source.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve(configuredPath).normalize();
    }

    /**
     * safeName turns any id into a single file name, e.g. "a b/c" becomes "a_b_c-latest.json"; ids
     * that differ only in replaced characters share one file.
     */
    private static Path reportPath(CommandSourceStack source, String captureId) {
        return reportDirectory(source).resolve(safeName(captureId) + "-latest.json");
    }

    /**
     * CREATE with TRUNCATE_EXISTING replaces the previous report for the same id; on I/O failure
     * the player is told and null is returned instead of a path.
     */
    private static Path writeReport(CommandSourceStack source, Report report) {
        Path path = reportPath(source, report.captureId());
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                GSON.toJson(report.toJson(), writer);
            }
            return path;
        } catch (IOException exception) {
            source.sendFailure(Component.literal("Replay completed but report write failed: "
                    + exception.getMessage()));
            return null;
        }
    }

    /**
     * Follows getCause down to the innermost throwable and formats its simple class name plus
     * message, e.g. a CompletionException wrapping IOException("disk full") gives "IOException:
     * disk full".
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException
                || current.getCause() != null) && current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return current.getClass().getSimpleName()
                + (message == null ? "" : ": " + message);
    }

    /**
     * Removes only the last extension, so "a.b.json" becomes "a.b", and a name without a dot is
     * returned unchanged.
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes an underscore.
     */
    private static String safeName(String value) {
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static int nonNegativeProperty(String name, int fallback) {
        int value = integerProperty(name, fallback);
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be >= 0");
        }
        return value;
    }

    private static int positiveProperty(String name, int fallback) {
        int value = integerProperty(name, fallback);
        if (value < 1) {
            throw new IllegalArgumentException(name + " must be >= 1");
        }
        return value;
    }

    /**
     * A missing or blank property returns the fallback; a non-integer value throws
     * IllegalArgumentException carrying the parse error as cause.
     */
    private static int integerProperty(String name, int fallback) {
        String configured = System.getProperty(name);
        if (configured == null || configured.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(configured);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(name + " must be an integer: " + configured, exception);
        }
    }

    /**
     * Builds one segment per planner statistics entry, joined by "; ", and tags planners that are
     * not the production entry with "(independent)".
     */
    private static String summarize(RuntimeReplayRunner.Experiment experiment) {
        return String.join("; ", experiment.statistics().stream().map(statistics ->
                statistics.planner().commandName()
                        + (statistics.planner().productionEntry() ? "" : "(independent)")
                        + " p50=" + formatMillis(statistics.p50Nanos())
                        + "ms, p95=" + formatMillis(statistics.p95Nanos())
                        + "ms, max=" + formatMillis(statistics.maxNanos())
                        + "ms, failures=" + statistics.failures() + "/" + statistics.samples()
                        + ", semantic=" + (statistics.semanticConsistent() ? "consistent" : "different")
        ).toList());
    }

    /**
     * Negative nanos mean no value and print "n/a"; otherwise e.g. 1_234_567 ns prints "1.235",
     * and Locale.ROOT keeps the decimal point a dot.
     */
    private static String formatMillis(long nanos) {
        return nanos < 0L ? "n/a" : String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }

    /**
     * Metadata read from a capture file without loading the full fixture; environment and
     * integrity are carried unchanged into reports.
     */
    private record Capture(
            String id,
            Path file,
            int schemaVersion,
            int target,
            long amount,
            JsonObject environment,
            JsonObject integrity) {
    }

    /**
     * A success report has an experiment and a null error, and a failure report has the opposite;
     * toJson relies on this to decide which sections to write.
     */
    private record Report(
            String captureId,
            String captureFile,
            int schemaVersion,
            String planners,
            String completedAt,
            boolean success,
            boolean authoritativePerformance,
            int patternCount,
            int keyCount,
            long stockDropped,
            RuntimeReplayRunner.Experiment experiment,
            JsonObject environment,
            JsonObject integrity,
            String error) {

        static Report success(Capture capture, CapturedPlanReplay.Loaded fixture,
                RuntimeReplayRunner.Experiment experiment) {
            // Planner names come from the statistics actually produced, unlike failure, which
            // receives the requested names as a string.
            String planners = String.join(",", experiment.statistics().stream()
                    .map(statistics -> statistics.planner().commandName()).toList());
            return new Report(
                    capture.id(),
                    capture.file().toString(),
                    capture.schemaVersion(),
                    planners,
                    Instant.now().toString(),
                    true,
                    fixture.authoritativePerformance(),
                    fixture.patternCount(),
                    fixture.keyCount(),
                    fixture.stockDropped(),
                    experiment,
                    capture.environment().deepCopy(),
                    capture.integrity().deepCopy(),
                    null);
        }

        /**
         * Also records fixture counts, because the fixture loaded before the experiment started
         * even when the experiment failed.
         */
        static Report failure(Capture capture, String planners,
                CapturedPlanReplay.Loaded fixture, String error) {
            return new Report(
                    capture.id(),
                    capture.file().toString(),
                    capture.schemaVersion(),
                    planners,
                    Instant.now().toString(),
                    false,
                    fixture.authoritativePerformance(),
                    fixture.patternCount(),
                    fixture.keyCount(),
                    fixture.stockDropped(),
                    null,
                    capture.environment().deepCopy(),
                    capture.integrity().deepCopy(),
                    error);
        }

        /**
         * Serializes the report for both the file and chat; the experiment sections are written
         * only on success and error only when set, so readers must handle either shape.
         */
        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("captureId", captureId);
            json.addProperty("captureFile", captureFile);
            json.addProperty("schemaVersion", schemaVersion);
            json.addProperty("planners", planners);
            json.addProperty("completedAt", completedAt);
            json.addProperty("success", success);
            json.addProperty("authoritativePerformance", authoritativePerformance);
            json.addProperty("timingBoundary", "submission through CraftingPlanSummary conversion");
            json.addProperty("patternCount", patternCount);
            json.addProperty("keyCount", keyCount);
            json.addProperty("stockDropped", stockDropped);
            // Copies again so that changes to the returned JSON cannot reach the stored report's
            // objects.
            json.add("environment", environment.deepCopy());
            json.add("integrity", integrity.deepCopy());
            if (experiment != null) {
                json.addProperty("warmups", experiment.warmups());
                json.addProperty("samples", experiment.samples());
                JsonArray executionOrder = new JsonArray();
                // executionOrder keeps the order in which the experiment ran its planners and
                // phases, as reported by the experiment.
                experiment.executionOrder().forEach(executionOrder::add);
                json.add("executionOrder", executionOrder);

                JsonArray statistics = new JsonArray();
                experiment.statistics().stream().map(Report::statisticsJson).forEach(statistics::add);
                json.add("statistics", statistics);

                JsonArray observations = new JsonArray();
                experiment.observations().stream().map(Report::sampleJson).forEach(observations::add);
                json.add("observations", observations);
            }
            if (error != null) {
                json.addProperty("error", error);
            }
            return json;
        }

        /**
         * Percentile and phase timings go through addTiming, so a negative timing leaves its key
         * out instead of writing a negative number.
         */
        private static JsonObject statisticsJson(RuntimeReplayRunner.PlannerStatistics statistics) {
            JsonObject json = new JsonObject();
            json.addProperty("planner", statistics.planner().commandName());
            json.addProperty("productionEntry", statistics.planner().productionEntry());
            json.addProperty("samples", statistics.samples());
            json.addProperty("failures", statistics.failures());
            json.addProperty("failureRate", statistics.failureRate());
            addTiming(json, "coldNanos", statistics.coldNanos());
            addTiming(json, "p50Nanos", statistics.p50Nanos());
            addTiming(json, "p95Nanos", statistics.p95Nanos());
            addTiming(json, "maxNanos", statistics.maxNanos());
            addTiming(json, "calculationP50Nanos", statistics.calculationP50Nanos());
            addTiming(json, "compileP50Nanos", statistics.compileP50Nanos());
            addTiming(json, "solveP50Nanos", statistics.solveP50Nanos());
            addTiming(json, "retentionP50Nanos", statistics.retentionP50Nanos());
            addTiming(json, "convertP50Nanos", statistics.convertP50Nanos());
            addTiming(json, "summaryP50Nanos", statistics.summaryP50Nanos());
            json.addProperty("semanticConsistent", statistics.semanticConsistent());
            // semanticSummary and error are present only when non-null, which keeps success
            // entries free of an empty error field.
            if (statistics.semanticSummary() != null) {
                json.addProperty("semanticSummary", statistics.semanticSummary());
            }
            if (statistics.error() != null) {
                json.addProperty("error", statistics.error());
            }
            return json;
        }

        /**
         * Timing fields exist only when the sample has a result; elapsed, queue, calculation and
         * summary nanos are always written then, while phase timings skip negative values.
         */
        private static JsonObject sampleJson(RuntimeReplayRunner.Sample sample) {
            JsonObject json = new JsonObject();
            json.addProperty("planner", sample.planner().commandName());
            json.addProperty("productionEntry", sample.planner().productionEntry());
            json.addProperty("phase", sample.phase());
            json.addProperty("round", sample.round());
            json.addProperty("success", sample.success());
            if (sample.result() != null) {
                json.addProperty("elapsedNanos", sample.result().elapsedNanos());
                json.addProperty("queueNanos", sample.result().queueNanos());
                json.addProperty("calculationNanos", sample.result().calculationNanos());
                addTiming(json, "compileNanos", sample.result().compileNanos());
                addTiming(json, "solveNanos", sample.result().solveNanos());
                addTiming(json, "retentionNanos", sample.result().retentionNanos());
                addTiming(json, "convertNanos", sample.result().convertNanos());
                json.addProperty("summaryNanos", sample.result().summaryNanos());
                json.addProperty("semanticSummary", sample.result().detail());
            }
            if (sample.error() != null) {
                json.addProperty("error", sample.error());
            }
            return json;
        }

        /**
         * A negative value means the timing was not measured; the key is left out, matching the
         * "n/a" that formatMillis shows in chat.
         */
        private static void addTiming(JsonObject json, String name, long nanos) {
            if (nanos >= 0L) {
                json.addProperty(name, nanos);
            }
        }
    }
}

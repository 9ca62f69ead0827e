/*
 * Wraps a crafting service so each query a graph planning session makes is answered by the real
 * service and remembered, then writes those answers with a stock snapshot as one JSON replay file.
 * begin decides whether capture runs and where files go. The planner must query through service()
 * before writeAsync, since toJson reads only what the recording service holds at that moment.
 * toJson gives every referenced key and pattern an index by first appearance and writes stock,
 * patterns, producers and fuzzy matches as index arrays. Integrity flags then say whether a replay
 * can stand in for the live network.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.engine;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.AEKeyFilter;

import com.google.common.collect.ImmutableSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DynamicOps;

import git.chexson.chexsonsaeutils.crafting.color.PatternDetailsColorAccessor;
import git.chexson.chexsonsaeutils.crafting.graphplan.graph.ProviderPatternOrder;
import git.chexson.chexsonsaeutils.crafting.graphplan.replay.ReplayCommand;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Records what a graph planning session learns from the crafting service (patterns per key,
 * craftables, emittable keys, fuzzy matches) together with the network stock, and writes it as a
 * schema-2 replay capture into the directory {@code /chexsonsaeutils replay} lists. Capturing is
 * off unless the {@value #CAPTURE_PROPERTY} system property is {@code true}.
 */
public final class GraphPlanCapture {
    /**
     * Read through Boolean.getBoolean, so only the value "true", in any letter case, switches
     * capture on.
     */
    public static final String CAPTURE_PROPERTY = "chexsonsaeutils.replay.capture";

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared across all captures in the process, so two captures started in the same second still
     * get distinct ids and files.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final RecordingService service;
    /**
     * Filled from the caller's counter at construction, so the capture holds the stock as it was
     * when planning began.
     */
    private final KeyCounter stock = new KeyCounter();
    private final AEKey target;
    /**
     * Without a level, keys encode with plain NBT ops and input validity is not probed, which
     * shows as validityCaptured false.
     */
    @Nullable
    private final Level level;
    /**
     * Already resolved and normalised by begin; it is only created when a file is written.
     */
    private final Path directory;

    private GraphPlanCapture(ICraftingService delegate, KeyCounter networkStock, AEKey target, @Nullable Level level,
            Path directory) {
        this.service = new RecordingService(delegate);
        this.stock.addAll(networkStock);
        this.target = target;
        this.level = level;
        this.directory = directory;
    }

    /** Null unless capturing is switched on and a server gives the world folder to write into. */
    @Nullable
    public static GraphPlanCapture begin(ICraftingService craftingService, KeyCounter networkStock, AEKey target,
            @Nullable Level level) {
        // With the property unset or anything but true, no recording wrapper is made and callers
        // plan against the real service.
        if (!Boolean.getBoolean(CAPTURE_PROPERTY)) {
            return null;
        }
        // Prefers the level's own server and falls back to the running server, which may also be
        // null.
        MinecraftServer server = level != null && level.getServer() != null ? level.getServer()
                : ServerLifecycleHooks.getCurrentServer();
        // Defaults to the relative path "logs". A relative path needs a world folder to resolve
        // against, so without a server no capture is made; an absolute path needs no server.
        Path configured = Path.of(System.getProperty(ReplayCommand.CAPTURE_DIRECTORY_PROPERTY, "logs"));
        if (!configured.isAbsolute() && server == null) {
            return null;
        }
        // E.g. the default "logs" becomes the logs folder under the world root, normalised.
        Path directory = configured.isAbsolute() ? configured.normalize()
                : server.getWorldPath(LevelResource.ROOT).resolve(configured).normalize();
        return new GraphPlanCapture(craftingService, networkStock, target, level, directory);
    }

    /** The service to plan against: it answers as the real one and records each answer. */
    public ICraftingService service() {
        return service;
    }

    /**
     * Builds the capture for a request of {@code amount} now, on the calling thread, and writes it
     * on a background thread; the future gives the file written.
     */
    public CompletableFuture<Path> writeAsync(long amount) {
        // The id is the local time to the second, formatted year, month, day then hour, minute,
        // second, followed by the next sequence number.
        String captureId = "capture-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + "-" + SEQUENCE.incrementAndGet();
        // The JSON is built before the asynchronous step, so the file reflects what was recorded
        // at this call, not what a later query adds.
        JsonObject json = toJson(captureId, amount);
        Path file = directory.resolve(captureId + ".json");
        // With no executor given, the write runs on the common ForkJoin pool.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(directory);
                // Writing to a .tmp sibling and then moving it over the final name means the final
                // file is only ever complete. ATOMIC_MOVE makes the move fail with an IOException
                // if the file system cannot rename atomically.
                Path temporary = directory.resolve(captureId + ".json.tmp");
                Files.writeString(temporary, GSON.toJson(json), StandardCharsets.UTF_8);
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                LOGGER.info("Graph planning capture written: {}", file);
                return file;
            } catch (IOException exception) {
                LOGGER.warn("Graph planning capture failed: {}", file, exception);
                // Rethrowing unchecked makes the returned future complete exceptionally after the
                // warning is logged.
                throw new UncheckedIOException(exception);
            }
        });
    }

    /**
     * Keys get indices in first-seen order: the target first, then stock, craftables, emittable
     * and fuzzy pairs, then each producer key with every key its patterns touch.
     */
    private JsonObject toJson(String captureId, long amount) {
        Map<AEKey, Integer> keys = new LinkedHashMap<>();
        // Patterns are indexed by identity, so two distinct pattern objects that compare equal
        // still get separate entries; patternOrder keeps them in index order.
        Map<IPatternDetails, Integer> patterns = new IdentityHashMap<>();
        List<IPatternDetails> patternOrder = new ArrayList<>();
        index(keys, target);
        stock.keySet().forEach(key -> index(keys, key));
        service.craftables.forEach(key -> index(keys, key));
        service.emittable.forEach(key -> index(keys, key));
        service.fuzzy.forEach(pair -> {
            index(keys, pair.get(0));
            index(keys, pair.get(1));
        });
        service.craftingFor.forEach((key, producers) -> {
            index(keys, key);
            for (IPatternDetails pattern : producers) {
                // putIfAbsent returns null only the first time a pattern is met, and the map size
                // before insertion becomes its index, e.g. the third new pattern gets 2.
                if (patterns.putIfAbsent(pattern, patterns.size()) == null) {
                    patternOrder.add(pattern);
                    indexPattern(keys, pattern);
                }
            }
        });

        JsonArray errors = new JsonArray();
        JsonArray keyArray = new JsonArray();
        // With a level, the ops carry its registry access, so keys that refer to registry content
        // can encode.
        DynamicOps<Tag> ops = level != null ? level.registryAccess().createSerializationContext(NbtOps.INSTANCE) : NbtOps.INSTANCE;
        // A key that fails to encode still fills its slot with "{}" so every later index stays
        // aligned, and it is listed in errors, which marks the capture incomplete.
        keys.keySet().forEach(key -> AEKey.CODEC.encodeStart(ops, key).result().ifPresentOrElse(
                tag -> keyArray.add(tag.toString()),
                () -> {
                    errors.add("unencodable key " + key);
                    keyArray.add("{}");
                }));

        JsonArray stockArray = new JsonArray();
        long dropped = 0;
        // A reading of Long.MAX_VALUE is the network's clamped reading of a larger amount: the
        // capture cannot hold the true stock then.
        boolean stockComplete = true;
        // Entries of zero or less are left out of the stock array but counted in stockDropped.
        for (var entry : stock) {
            if (entry.getLongValue() > 0) {
                stockArray.add(pair(keys.get(entry.getKey()), entry.getLongValue()));
                stockComplete &= entry.getLongValue() != Long.MAX_VALUE;
            } else {
                dropped++;
            }
        }
        JsonArray patternArray = new JsonArray();
        for (IPatternDetails pattern : patternOrder) {
            patternArray.add(patternJson(pattern, keys));
        }
        JsonArray craftingFor = new JsonArray();
        // Written as [key index, [pattern indices]] in the order keys were first queried; every
        // producer already has an index from the loop above.
        service.craftingFor.forEach((key, producers) -> {
            JsonArray entry = new JsonArray();
            entry.add(keys.get(key));
            JsonArray indices = new JsonArray();
            producers.forEach(pattern -> indices.add(patterns.get(pattern)));
            entry.add(indices);
            craftingFor.add(entry);
        });
        JsonArray fuzzy = new JsonArray();
        // Each recorded hit becomes [requested key index, found key index].
        service.fuzzy.forEach(pair -> fuzzy.add(pair(keys.get(pair.get(0)), keys.get(pair.get(1)))));

        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 2);
        root.addProperty("captureId", captureId);
        root.addProperty("target", keys.get(target));
        root.addProperty("amount", amount);
        root.add("keys", keyArray);
        root.add("stock", stockArray);
        root.addProperty("stockDropped", dropped);
        root.add("craftables", indices(service.craftables, keys));
        root.add("emittable", indices(service.emittable, keys));
        root.add("patterns", patternArray);
        root.add("craftingFor", craftingFor);
        root.add("fuzzyCraftable", fuzzy);
        boolean serviceClosure = serviceClosureCaptured();
        JsonObject integrity = new JsonObject();
        integrity.addProperty("complete", errors.isEmpty());
        integrity.addProperty("serviceClosureCaptured", serviceClosure);
        integrity.addProperty("stockComplete", stockComplete);
        integrity.addProperty("validityCaptured", level != null);
        integrity.add("errors", errors);
        root.add("integrity", integrity);
        // Authoritative only when all five checks hold: no encoding errors, closure captured, no
        // clamped stock, a level present and no dropped stock entries.
        root.addProperty("authoritativePerformance",
                errors.isEmpty() && serviceClosure && stockComplete && level != null && dropped == 0);
        return root;
    }

    /**
     * Whether the service's patterns were recorded for the target and for every craftable key its
     * recorded patterns reach, so that a replay asks nothing the capture cannot answer.
     */
    private boolean serviceClosureCaptured() {
        // A depth-first walk: pending acts as a stack, and seen stops cycles, e.g. A made from B
        // made from A visits each key once.
        Set<AEKey> seen = new LinkedHashSet<>();
        List<AEKey> pending = new ArrayList<>(List.of(target));
        while (!pending.isEmpty()) {
            AEKey key = pending.remove(pending.size() - 1);
            if (!seen.add(key)) {
                continue;
            }
            List<IPatternDetails> producers = service.craftingFor.get(key);
            // A key reached but never queried through getCraftingFor has no recorded producers, so
            // a replay would have to ask something unrecorded.
            if (producers == null) {
                return false;
            }
            for (IPatternDetails pattern : producers) {
                for (IPatternDetails.IInput input : pattern.getInputs()) {
                    for (GenericStack candidate : input.getPossibleInputs()) {
                        // Only candidates the service reported craftable are followed; other
                        // inputs come from stock and need no producer list.
                        if (service.craftables.contains(candidate.what())) {
                            pending.add(candidate.what());
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Null keys are skipped, e.g. an input candidate with no remainder. A new key takes the next
     * index, and a key already present keeps its first one.
     */
    private static void index(Map<AEKey, Integer> keys, @Nullable AEKey key) {
        if (key != null) {
            keys.putIfAbsent(key, keys.size());
        }
    }

    /**
     * Indexes every key patternJson later looks up for this pattern, so those lookups find an
     * index.
     */
    private static void indexPattern(Map<AEKey, Integer> keys, IPatternDetails pattern) {
        index(keys, pattern.getDefinition());
        pattern.getOutputs().forEach(output -> index(keys, output.what()));
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            for (GenericStack candidate : input.getPossibleInputs()) {
                index(keys, candidate.what());
                index(keys, input.getRemainingKey(candidate.what()));
            }
        }
    }

    private JsonObject patternJson(IPatternDetails pattern, Map<AEKey, Integer> keys) {
        JsonObject json = new JsonObject();
        json.addProperty("definition", keys.get(pattern.getDefinition()));
        JsonArray outputs = new JsonArray();
        pattern.getOutputs().forEach(output -> outputs.add(pair(keys.get(output.what()), output.amount())));
        json.add("outputs", outputs);
        JsonArray inputs = new JsonArray();
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            JsonObject inputJson = new JsonObject();
            JsonArray candidates = new JsonArray();
            JsonArray remainders = new JsonArray();
            for (GenericStack candidate : input.getPossibleInputs()) {
                candidates.add(pair(keys.get(candidate.what()), candidate.amount()));
                AEKey remainder = input.getRemainingKey(candidate.what());
                // -1 marks a candidate that leaves no remainder key.
                remainders.add(remainder == null ? -1 : keys.get(remainder));
            }
            inputJson.add("candidates", candidates);
            inputJson.addProperty("multiplier", input.getMultiplier());
            // With a level, validity is probed against every captured key, so the replay knows
            // exactly which keys the input accepts.
            inputJson.addProperty("acceptsKnown", level != null);
            JsonArray accepts = new JsonArray();
            if (level != null) {
                // Keys from any pattern, stock or query are probed, not only this input's
                // candidates, so accepts may list keys beyond those in candidates.
                keys.forEach((key, index) -> {
                    if (input.isValid(key, level)) {
                        accepts.add(index);
                    }
                });
            }
            inputJson.add("accepts", accepts);
            inputJson.add("remainders", remainders);
            inputs.add(inputJson);
        }
        json.add("inputs", inputs);
        // -1 when the pattern does not implement the colour accessor.
        json.addProperty("color", pattern instanceof PatternDetailsColorAccessor colored ? colored.chexsonsaeutils$getColor() : -1);
        return json;
    }

    /**
     * A two-element array, used both for [key index, amount] and for [key index, key index].
     */
    private static JsonArray pair(long first, long second) {
        JsonArray pair = new JsonArray();
        pair.add(first);
        pair.add(second);
        return pair;
    }

    /**
     * Writes indices in the collection's own iteration order; each member must already be indexed,
     * which toJson does for craftables and emittable.
     */
    private static JsonArray indices(Collection<AEKey> members, Map<AEKey, Integer> keys) {
        JsonArray array = new JsonArray();
        members.forEach(key -> array.add(keys.get(key)));
        return array;
    }

    /** Answers as the delegate, in the order the graph compiler sees, and keeps every answer. */
    private static final class RecordingService implements ICraftingService, ProviderPatternOrder.PatternPrioritySource {
        private final ICraftingService delegate;
        /**
         * Producers per key as first returned and stabilized; insertion order sets the order of
         * craftingFor in the capture.
         */
        private final Map<AEKey, List<IPatternDetails>> craftingFor = new LinkedHashMap<>();
        private final Set<AEKey> craftables = new LinkedHashSet<>();
        private final Set<AEKey> emittable = new LinkedHashSet<>();
        private final List<List<AEKey>> fuzzy = new ArrayList<>();

        private RecordingService(ICraftingService delegate) {
            this.delegate = delegate;
            // Seeded with the unfiltered craftable set, so the capture lists all craftables even
            // if the planner only asks with narrow filters.
            craftables.addAll(delegate.getCraftables(key -> true));
        }

        /**
         * The recording methods synchronize on this service, so concurrent queries do not update
         * the recorded collections at the same time.
         */
        @Override
        public synchronized Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
            // The delegate is asked once per key; repeat queries return the stored, stabilized
            // list, so the planner and a later replay see one order.
            return craftingFor.computeIfAbsent(whatToCraft,
                    key -> ProviderPatternOrder.stabilized(delegate, delegate.getCraftingFor(key)));
        }

        /**
         * Priorities are passed through and not recorded.
         */
        @Override
        public int patternPriority(IPatternDetails pattern) {
            return ProviderPatternOrder.observedPriority(delegate, pattern);
        }

        @Override
        public synchronized AEKey getFuzzyCraftable(AEKey whatToCraft, AEKeyFilter filter) {
            AEKey found = delegate.getFuzzyCraftable(whatToCraft, filter);
            if (found != null) {
                // Only hits are recorded, as [requested, found]; misses leave nothing, and a
                // repeated hit is appended again.
                fuzzy.add(List.of(whatToCraft, found));
            }
            return found;
        }

        @Override
        public synchronized Set<AEKey> getCraftables(AEKeyFilter filter) {
            Set<AEKey> result = delegate.getCraftables(filter);
            craftables.addAll(result);
            return result;
        }

        @Override
        public synchronized boolean canEmitFor(AEKey what) {
            boolean emits = delegate.canEmitFor(what);
            if (emits) {
                // Only keys the delegate can emit for are kept; false answers are not recorded.
                emittable.add(what);
            }
            return emits;
        }

        /**
         * This and the remaining methods forward to the delegate unchanged and record nothing.
         */
        @Override
        public void refreshNodeCraftingProvider(IGridNode node) {
            delegate.refreshNodeCraftingProvider(node);
        }

        @Override
        public void addGlobalCraftingProvider(ICraftingProvider provider) {
            delegate.addGlobalCraftingProvider(provider);
        }

        @Override
        public void removeGlobalCraftingProvider(ICraftingProvider provider) {
            delegate.removeGlobalCraftingProvider(provider);
        }

        @Override
        public void refreshGlobalCraftingProvider(ICraftingProvider provider) {
            delegate.refreshGlobalCraftingProvider(provider);
        }

        @Override
        public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
                AEKey what, long amount, CalculationStrategy strategy) {
            return delegate.beginCraftingCalculation(level, simRequester, what, amount, strategy);
        }

        @Override
        public ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
                @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src) {
            return delegate.submitJob(job, requestingMachine, target, prioritizePower, src);
        }

        @Override
        public ImmutableSet<ICraftingCPU> getCpus() {
            return delegate.getCpus();
        }

        @Override
        public boolean isRequesting(AEKey what) {
            return delegate.isRequesting(what);
        }

        @Override
        public long getRequestedAmount(AEKey what) {
            return delegate.getRequestedAmount(what);
        }

        @Override
        public boolean isRequestingAny() {
            return delegate.isRequestingAny();
        }
    }
}

/*
 * Rebuilds a frozen crafting environment from a captured JSON document so crafting calculations
 * can run without a live network. A table of SNBT-encoded keys is decoded first, and every other
 * section refers to keys only by their position in that table. Stock, craftable sets, patterns and
 * producer lists become immutable tables inside a stub crafting service, and the stock is also
 * copied into a storage that refuses inserts, both wired into a VirtualGrid with unlimited energy
 * and no nodes or machines. Loaded bundles that grid with the requested target, amount and an
 * authoritative flag derived from the capture's integrity block.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.replay;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridService;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.events.GridEvent;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.AEKeyFilter;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import git.chexson.chexsonsaeutils.crafting.color.PatternDetailsColorAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class CapturedPlanReplay {
    /**
     * Result of a load; stock is its own copy, separate from the grid's inventory, so extractions
     * through storage() never change it, and stockDropped is 0 when the capture omits it.
     */
    public record Loaded(ICraftingService craftingService, KeyCounter stock, AEKey target, long amount,
                         int requestedColor, int patternCount, int keyCount, long stockDropped,
                         boolean authoritativePerformance, VirtualGrid grid, HolderLookup.Provider registries) {
        /**
         * Returns the grid's mutable inventory; MODULATE extractions deplete it for every later
         * caller that shares this Loaded.
         */
        public MEStorage storage() {
            return grid.getStorageService().getInventory();
        }
    }

    private CapturedPlanReplay() {
    }

    /**
     * Reads the file as UTF-8 and requires the top-level JSON value to be an object before
     * delegating to the JsonObject overload.
     */
    public static Loaded load(Path file, HolderLookup.Provider registries) throws IOException {
        final JsonObject root;
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        return load(root, registries);
    }

    public static Loaded load(JsonObject root, HolderLookup.Provider registries) throws IOException {
        // A missing schemaVersion is read as 1, so only captures that state version 2 explicitly
        // get past the next check.
        final var version = root.has("schemaVersion") ? root.get("schemaVersion").getAsInt() : 1;
        if (version != 2) throw new IOException("capture schema " + version + " is legacy and cannot be authoritative");
        // The key table's order defines the index space; every later section resolves numbers
        // through key(), so reordering this array changes the meaning of the whole capture.
        final var rawKeys = requireArray(root, "keys");
        final List<AEKey> keys = new ArrayList<>(rawKeys.size());
        for (var element : rawKeys) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
                throw new IOException("capture key must be an SNBT string: " + element);
            // Each string is parsed as SNBT and then decoded with the registry-aware AEKey codec;
            // getOrThrow fails with an unchecked exception when decoding fails, not an
            // IOException.
            keys.add(AEKey.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE),
                    parseSnbtTag(element.getAsString())).getOrThrow());
        }
        final KeyCounter stock = new KeyCounter();
        // Stock entries are [keyIndex, amount] pairs; KeyCounter.add sums repeated keys, so
        // [[2,5],[2,3]] leaves 8 of key 2.
        for (var element : requireArray(root, "stock")) {
            final var entry = element.getAsJsonArray();
            stock.add(key(keys, entry.get(0).getAsInt()), entry.get(1).getAsLong());
        }
        final Set<AEKey> craftables = new LinkedHashSet<>();
        // Sets collapse repeated indexes; these two lists feed getCraftables and canEmitFor
        // respectively.
        for (var element : requireArray(root, "craftables")) craftables.add(key(keys, element.getAsInt()));
        final Set<AEKey> emittable = new HashSet<>();
        for (var element : requireArray(root, "emittable")) emittable.add(key(keys, element.getAsInt()));
        final var rawPatterns = requireArray(root, "patterns");
        final List<IPatternDetails> patterns = new ArrayList<>(rawPatterns.size());
        // Patterns keep array order because craftingFor entries below address them by position in
        // this list; a bad position there throws IndexOutOfBoundsException rather than an
        // IOException.
        for (var element : rawPatterns) patterns.add(buildPattern(element.getAsJsonObject(), keys));
        final Map<AEKey, List<IPatternDetails>> craftingFor = new LinkedHashMap<>();
        // Each entry is [keyIndex, [patternIndex, ...]]; if a key appears twice the later entry
        // replaces the earlier producer list.
        for (var element : requireArray(root, "craftingFor")) {
            final var entry = element.getAsJsonArray();
            final List<IPatternDetails> producers = new ArrayList<>();
            for (var index : entry.get(1).getAsJsonArray()) producers.add(patterns.get(index.getAsInt()));
            craftingFor.put(key(keys, entry.get(0).getAsInt()), List.copyOf(producers));
        }
        final Map<AEKey, List<AEKey>> fuzzyCraftable = new LinkedHashMap<>();
        // Entries are [key, candidate] pairs and repeats append in order, so [[3,7],[3,9]] maps
        // key 3 to [key 7, key 9], and that order is the priority getFuzzyCraftable checks.
        for (var element : requireArray(root, "fuzzyCraftable")) {
            final var entry = element.getAsJsonArray();
            fuzzyCraftable.computeIfAbsent(key(keys, entry.get(0).getAsInt()), unused -> new ArrayList<>())
                    .add(key(keys, entry.get(1).getAsInt()));
        }
        final Map<AEKey, List<AEKey>> immutableFuzzy = new LinkedHashMap<>();
        // Freezes each candidate list so the service cannot be changed through the lists it was
        // built from.
        fuzzyCraftable.forEach((key, values) -> immutableFuzzy.put(key, List.copyOf(values)));
        final var service = new ReplayCraftingService(craftingFor, craftables, emittable, immutableFuzzy);
        final var replayStorage = new ReplayStorage(stock);
        final var replayGrid = new VirtualGrid(service, replayStorage);
        // An absent or non-object integrity block becomes empty, which makes every flag read below
        // evaluate to false.
        final var integrity = root.has("integrity") && root.get("integrity").isJsonObject()
                ? root.getAsJsonObject("integrity") : new JsonObject();
        final var complete = integrity.has("complete") && integrity.get("complete").getAsBoolean();
        final var serviceClosure = integrity.has("serviceClosureCaptured")
                && integrity.get("serviceClosureCaptured").getAsBoolean();
        final var craftablesPresent = root.has("craftables") && root.get("craftables").isJsonArray();
        final var stockComplete = integrity.has("stockComplete")
                && integrity.get("stockComplete").getAsBoolean();
        final var validityCaptured = integrity.has("validityCaptured")
                && integrity.get("validityCaptured").getAsBoolean();
        // Errors must be present and an empty array; a capture with no errors field is not treated
        // as error-free.
        final var noErrors = integrity.has("errors") && integrity.get("errors").isJsonArray()
                && integrity.getAsJsonArray("errors").isEmpty();
        // Only a complete, error-free capture without dropped stock counts as authoritative.
        final var authoritative = root.has("authoritativePerformance")
                && root.get("authoritativePerformance").getAsBoolean()
                && complete && serviceClosure && craftablesPresent
                && stockComplete && validityCaptured && noErrors
                && (!root.has("stockDropped") || root.get("stockDropped").getAsLong() == 0L);
        // The target index is bounds-checked like any other key, while a missing amount or target
        // fails with Gson's own exception; requestedColor defaults to -1.
        return new Loaded(service, copy(stock), key(keys, root.get("target").getAsInt()),
                root.get("amount").getAsLong(), root.has("requestedColor") ? root.get("requestedColor").getAsInt() : -1,
                patterns.size(), keys.size(),
                root.has("stockDropped") ? root.get("stockDropped").getAsLong() : 0L,
                authoritative, replayGrid, registries);
    }

    /**
     * Missing and wrongly typed sections are reported the same way, so callers see one IOException
     * type for a malformed layout.
     */
    private static JsonArray requireArray(JsonObject root, String name) throws IOException {
        if (root.has(name) && root.get(name).isJsonArray()) return root.getAsJsonArray(name);
        throw new IOException("capture is missing array '" + name + "'");
    }

    /**
     * Turns any out-of-range index, including negatives, into an IOException that names the bad
     * index.
     */
    private static AEKey key(List<AEKey> keys, int index) throws IOException {
        if (index < 0 || index >= keys.size())
            throw new IOException("capture key index out of bounds: " + index);
        return keys.get(index);
    }

    /**
     * Wraps the SNBT parser's checked exception so load only declares IOException.
     */
    private static CompoundTag parseSnbtTag(String snbt) throws IOException {
        try {
            return TagParser.parseTag(snbt);
        } catch (CommandSyntaxException failure) {
            throw new IOException("capture key is not valid SNBT: " + snbt, failure);
        }
    }

    /**
     * The definition must decode to an item key; outputs are [keyIndex, amount] pairs and inputs
     * are built in array order, because input order is the pattern's slot order.
     */
    private static IPatternDetails buildPattern(JsonObject spec, List<AEKey> keys) throws IOException {
        final var definitionKey = key(keys, spec.get("definition").getAsInt());
        if (!(definitionKey instanceof AEItemKey definition))
            throw new IOException("pattern definition is not an item key: " + definitionKey);
        final List<GenericStack> outputs = new ArrayList<>();
        for (var element : spec.getAsJsonArray("outputs")) {
            final var entry = element.getAsJsonArray();
            outputs.add(new GenericStack(key(keys, entry.get(0).getAsInt()), entry.get(1).getAsLong()));
        }
        final var rawInputs = spec.getAsJsonArray("inputs");
        final IPatternDetails.IInput[] inputs = new IPatternDetails.IInput[rawInputs.size()];
        for (int index = 0; index < rawInputs.size(); index++)
            inputs[index] = buildInput(rawInputs.get(index).getAsJsonObject(), keys);
        return new ReplayPattern(definition, List.copyOf(outputs), inputs,
                spec.has("color") ? spec.get("color").getAsInt() : -1);
    }

    /**
     * Candidates are [keyIndex, amount] pairs, and the remainders array runs parallel to them:
     * entry i is the key index left behind by candidate i, or negative for none.
     */
    private static IPatternDetails.IInput buildInput(JsonObject spec, List<AEKey> keys) throws IOException {
        final List<GenericStack> candidates = new ArrayList<>();
        for (var element : spec.getAsJsonArray("candidates")) {
            final var entry = element.getAsJsonArray();
            candidates.add(new GenericStack(key(keys, entry.get(0).getAsInt()), entry.get(1).getAsLong()));
        }
        // Without acceptsKnown the input falls back to matching its candidate keys exactly.
        final var acceptsKnown = spec.has("acceptsKnown") && spec.get("acceptsKnown").getAsBoolean();
        final Set<AEKey> accepts = new HashSet<>();
        for (var element : spec.getAsJsonArray("accepts")) accepts.add(key(keys, element.getAsInt()));
        final Map<AEKey, AEKey> remainders = new HashMap<>();
        final var rawRemainders = spec.getAsJsonArray("remainders");
        // Example: candidates [[4,1],[5,1]] with remainders [-1,8] map only key 5 to key 8;
        // remainders needs at least as many entries as candidates.
        for (int index = 0; index < candidates.size(); index++) {
            final var remainderIndex = rawRemainders.get(index).getAsInt();
            if (remainderIndex >= 0) remainders.put(candidates.get(index).what(), key(keys, remainderIndex));
        }
        return new ReplayInput(candidates.toArray(GenericStack[]::new), spec.get("multiplier").getAsLong(),
                acceptsKnown, Set.copyOf(accepts), Map.copyOf(remainders));
    }

    private static KeyCounter copy(KeyCounter source) {
        final var copy = new KeyCounter();
        copy.addAll(source);
        return copy;
    }

    /**
     * Pattern rebuilt from capture data; its outputs list is already immutable and its color comes
     * from the capture, with -1 when none was recorded.
     */
    private static final class ReplayPattern implements IPatternDetails, PatternDetailsColorAccessor {
        private final AEItemKey definition;
        private final List<GenericStack> outputs;
        private final IInput[] inputs;
        private final int color;

        private ReplayPattern(AEItemKey definition, List<GenericStack> outputs, IInput[] inputs, int color) {
            this.definition = definition;
            this.outputs = outputs;
            this.inputs = inputs;
            this.color = color;
        }

        @Override
        public AEItemKey getDefinition() {
            return definition;
        }

        @Override
        public IInput[] getInputs() {
            // Returns a shallow copy so callers cannot swap entries in the stored input array.
            return inputs.clone();
        }

        @Override
        public List<GenericStack> getOutputs() {
            return outputs;
        }

        @Override
        public int chexsonsaeutils$getColor() {
            return color;
        }
    }

    /**
     * One pattern slot; the accepts set and remainders map are immutable copies made by
     * buildInput.
     */
    private record ReplayInput(GenericStack[] candidates, long multiplier, boolean acceptsKnown,
                               Set<AEKey> accepts, Map<AEKey, AEKey> remainders) implements IPatternDetails.IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            // Copies the array so callers cannot overwrite the stored candidates.
            return candidates.clone();
        }

        @Override
        public long getMultiplier() {
            return multiplier;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            // The level is ignored; with acceptsKnown the captured accept set decides, otherwise
            // only an exact candidate key matches.
            return acceptsKnown ? accepts.contains(input)
                    : Arrays.stream(candidates).anyMatch(candidate -> candidate.what().equals(input));
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            // Returns null for any template that had no recorded remainder.
            return remainders.get(template);
        }
    }

    /**
     * Crafting service answering pattern queries purely from captured tables; provider
     * registration is a no-op, calculation and submission throw, and it reports no CPUs and no
     * pending requests.
     */
    private static final class ReplayCraftingService implements ICraftingService {
        private final Map<AEKey, List<IPatternDetails>> craftingFor;
        private final Set<AEKey> craftables;
        private final Set<AEKey> emittable;
        private final Map<AEKey, List<AEKey>> fuzzyCraftable;

        private ReplayCraftingService(Map<AEKey, List<IPatternDetails>> craftingFor,
                                      Set<AEKey> craftables, Set<AEKey> emittable,
                                      Map<AEKey, List<AEKey>> fuzzyCraftable) {
            // Map.copyOf and Set.copyOf reject null keys and values, so the captured tables must
            // not contain nulls.
            this.craftingFor = Map.copyOf(craftingFor);
            this.craftables = Set.copyOf(craftables);
            this.emittable = Set.copyOf(emittable);
            this.fuzzyCraftable = Map.copyOf(fuzzyCraftable);
        }

        @Override
        public Collection<IPatternDetails> getCraftingFor(AEKey key) {
            // Keys with no captured producers yield an empty list rather than null.
            return craftingFor.getOrDefault(key, List.of());
        }

        @Override
        public boolean canEmitFor(AEKey key) {
            return emittable.contains(key);
        }

        @Override
        public AEKey getFuzzyCraftable(AEKey key, AEKeyFilter filter) {
            // Returns the first candidate, in captured order, that passes the filter, or null when
            // none does or the key has no entry.
            for (var candidate : fuzzyCraftable.getOrDefault(key, List.of()))
                if (filter.matches(candidate)) return candidate;
            return null;
        }

        @Override
        public Set<AEKey> getCraftables(AEKeyFilter filter) {
            // Filters the full craftable set on every call and returns an immutable copy.
            final Set<AEKey> result = new LinkedHashSet<>();
            for (var key : craftables) if (filter.matches(key)) result.add(key);
            return Set.copyOf(result);
        }

        /**
         * The provider set is fixed at load time, so refresh and registration calls change
         * nothing.
         */
        @Override
        public void refreshNodeCraftingProvider(IGridNode node) {
        }

        @Override
        public void addGlobalCraftingProvider(ICraftingProvider provider) {
        }

        @Override
        public void removeGlobalCraftingProvider(ICraftingProvider provider) {
        }

        @Override
        public void refreshGlobalCraftingProvider(ICraftingProvider provider) {
        }

        @Override
        public Future<ICraftingPlan> beginCraftingCalculation(Level level,
                ICraftingSimulationRequester requester, AEKey key, long amount, CalculationStrategy strategy) {
            // Calculations must be started by the caller against this grid; asking the service to
            // start one always throws.
            throw new UnsupportedOperationException("runtime harness owns calculation submission");
        }

        @Override
        public ICraftingSubmitResult submitJob(ICraftingPlan plan, ICraftingRequester requester,
                ICraftingCPU target, boolean prioritizePower, IActionSource source) {
            // Replay only plans; submitting a job always throws.
            throw new UnsupportedOperationException("runtime replay never submits crafting jobs");
        }

        @Override
        public ImmutableSet<ICraftingCPU> getCpus() {
            // No CPUs exist, so nothing can be scheduled on this grid.
            return ImmutableSet.of();
        }

        @Override
        public boolean isRequesting(AEKey key) {
            return false;
        }

        @Override
        public long getRequestedAmount(AEKey key) {
            return 0L;
        }

        @Override
        public boolean isRequestingAny() {
            return false;
        }
    }

    /**
     * Minimal grid exposing only the crafting, storage and energy services; it reports no nodes or
     * machines, a null pivot, size 0 and isEmpty true.
     */
    public static final class VirtualGrid implements IGrid {
        private final ICraftingService crafting;
        private final IStorageService storage;
        /**
         * Created once per grid, so every lookup returns the same energy service.
         */
        private final IEnergyService energy = new ReplayEnergyService();

        private VirtualGrid(ICraftingService crafting, ReplayStorage storage) {
            this.crafting = crafting;
            this.storage = new ReplayStorageService(storage);
        }

        @SuppressWarnings("unchecked")
        public <C extends IGridService> C getService(Class<C> serviceClass) {
            // Matches exact interface class objects; any other class, including a subtype, reaches
            // the IllegalArgumentException below.
            if (serviceClass == ICraftingService.class) return (C) crafting;
            if (serviceClass == IStorageService.class) return (C) storage;
            if (serviceClass == IEnergyService.class) return (C) energy;
            throw new IllegalArgumentException("unsupported replay grid service: "
                    + serviceClass.getName());
        }

        @Override
        public IEnergyService getEnergyService() {
            return energy;
        }

        @Override
        public IStorageService getStorageService() {
            return storage;
        }

        @Override
        public ICraftingService getCraftingService() {
            return crafting;
        }

        @Override
        public <T extends GridEvent> T postEvent(T event) {
            // Events are handed back undelivered, since no listeners exist on this grid.
            return event;
        }

        public Iterable<Class<?>> getMachineClasses() {
            return List.of();
        }

        public Iterable<IGridNode> getMachineNodes(Class<?> machineClass) {
            return List.of();
        }

        @Override
        public <T> Set<T> getMachines(Class<T> machineClass) {
            return Set.of();
        }

        public <T> Set<T> getActiveMachines(Class<T> machineClass) {
            return Set.of();
        }

        @Override
        public Iterable<IGridNode> getNodes() {
            return List.of();
        }

        public boolean isEmpty() {
            return true;
        }

        public IGridNode getPivot() {
            return null;
        }

        public int size() {
            return 0;
        }

        /**
         * Writes nothing; the grid has no state to export.
         */
        public void export(JsonWriter writer) {
        }
    }

    /**
     * Energy stub that always reports a powered network with maximum stored power, so energy
     * checks never block a replayed calculation.
     */
    private static final class ReplayEnergyService implements IEnergyService {
        public double getIdlePowerUsage() {
            return 0.0;
        }

        public double getChannelPowerUsage() {
            return 0.0;
        }

        public double getAvgPowerUsage() {
            return 0.0;
        }

        public double getAvgPowerInjection() {
            return 0.0;
        }

        public boolean isNetworkPowered() {
            return true;
        }

        /**
         * Returns 0 without storing anything.
         */
        public double injectPower(double amount, Actionable mode) {
            return 0.0;
        }

        public double getStoredPower() {
            return Double.MAX_VALUE;
        }

        public double getMaxStoredPower() {
            return Double.MAX_VALUE;
        }

        public double getEnergyDemand(double maxRequired) {
            return 0.0;
        }

        @Override
        public double extractAEPower(double amount, Actionable mode,
                PowerMultiplier power) {
            // Returns the full requested amount whatever the mode and multiplier, so every
            // extraction succeeds completely.
            return amount;
        }
    }

    /**
     * Storage backed by its own copy of the captured stock; inserts are refused and extractions
     * are capped at what remains.
     */
    private static final class ReplayStorage implements MEStorage {
        private final KeyCounter stock;

        private ReplayStorage(KeyCounter stock) {
            this.stock = CapturedPlanReplay.copy(stock);
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Accepts nothing, so stock can only shrink during a replay.
            return 0L;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            // KeyCounter.get gives 0 for keys never stocked, so those extractions return 0.
            final var available = stock.get(what);
            // Example: 10 available and 64 requested returns 10; MODULATE then removes those 10,
            // while SIMULATE leaves the stock untouched.
            final var extracted = Math.min(amount, available);
            if (mode == Actionable.MODULATE && extracted > 0L) stock.remove(what, extracted);
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            // Adds into the caller's counter rather than replacing its contents.
            out.addAll(stock);
        }

        public Component getDescription() {
            // Fixed label describing this storage.
            return Component.literal("Chexson's AE Utils replay storage");
        }
    }

    /**
     * Storage service wrapping the replay inventory; provider and cache calls are no-ops because
     * the inventory is fixed at load.
     */
    private record ReplayStorageService(ReplayStorage inventory) implements IStorageService {
        @Override
        public MEStorage getInventory() {
            return inventory;
        }

        @Override
        public KeyCounter getCachedInventory() {
            // Copies the live stock on each call, so it reflects earlier extractions and changes
            // to the result do not reach the inventory.
            return CapturedPlanReplay.copy(inventory.stock);
        }

        /**
         * Nothing to invalidate, since getCachedInventory always copies the live stock.
         */
        public void invalidateCache() {
        }

        public void addGlobalStorageProvider(IStorageProvider provider) {
        }

        public void removeGlobalStorageProvider(IStorageProvider provider) {
        }

        public void refreshGlobalStorageProvider(IStorageProvider provider) {
        }

        public void refreshNodeStorageProvider(IGridNode node) {
        }
    }
}

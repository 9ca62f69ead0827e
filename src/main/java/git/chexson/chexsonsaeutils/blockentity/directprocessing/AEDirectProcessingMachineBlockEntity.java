/*
 * Direct-processing machine block entity. It turns the machine items in its binding inventory into
 * AE2 processing patterns for the grid, and runs pushed patterns as timed tasks. The offered
 * patterns are built lazily by refreshPatterns. A rebuild happens only when the content counter
 * (bumped by binding edits, imports and loading) or the global recipe reload version moves.
 * Pattern lookups, pushes and NeoECOAE batch calls refresh first. The server tick then tells the
 * grid about any rebuild, advances tasks one tick, and delivers finished payloads to grid storage
 * all at once or not at all. Bindings, tasks and imports persist to NBT under separate keys.
 */
package git.chexson.chexsonsaeutils.blockentity.directprocessing;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;
import appeng.util.inv.filter.IAEItemFilter;

import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingPackRules;
import git.chexson.chexsonsaeutils.crafting.directprocessing.DirectProcessingPackRulesRegistry;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineIdentity;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeConfigImportRequest;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeImportedSignature;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeIndexBuilder;
import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeReloadTracker;
import git.chexson.chexsonsaeutils.crafting.directprocessing.PatternCompatibility;
import git.chexson.chexsonsaeutils.crafting.directprocessing.ProcessingTask;
import git.chexson.chexsonsaeutils.crafting.directprocessing.RecipeSignature;
import git.chexson.chexsonsaeutils.integration.directprocessing.DirectProcessingAssembly;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoBatchHost;
import git.chexson.chexsonsaeutils.registration.ChexsonsaeutilsContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The direct-processing machine. Machine items bound in its binding inventory lend it their recipes: each bound
 * machine's recipe index becomes processing patterns the machine offers its grid. A pushed pattern runs inside the
 * machine as a timed task, and its outputs go back into the grid's storage when the task is done. Each bound
 * machine runs one task at a time.
 */
public class AEDirectProcessingMachineBlockEntity extends AENetworkedBlockEntity
        implements ICraftingProvider, InternalInventoryHost, NeoEcoBatchHost {
    /**
     * Each binding slot holds at most one machine item; the same machine in several slots still
     * counts once.
     */
    public static final int BINDING_SLOTS = 36;
    private static final String NBT_BINDING = "binding";
    private static final String NBT_TASKS = "tasks";
    private static final String NBT_IMPORTS = "imports";

    /**
     * This entity is the inventory's host, so edits come back through onChangeInventory and
     * saveChangedInventory.
     */
    private final AppEngInternalInventory bindingInventory = new AppEngInternalInventory(this, BINDING_SLOTS, 1);
    private final List<ProcessingTask> tasks = new ArrayList<>();
    private final List<MachineRecipeConfigImportRequest> imports = new ArrayList<>();
    /**
     * Insertion order is kept, so the grid sees patterns in binding-slot order and then index
     * order. When two entries yield the same pattern, the first one wins.
     */
    private final Map<IPatternDetails, OfferedPattern> offered = new LinkedHashMap<>();
    // The index is rebuilt when bindings or imports change or recipes reload (as they do when pack rules are replaced).
    private long contentVersion;
    /**
     * Both start at -1 while contentVersion starts at 0, so the first refresh with a level present
     * always rebuilds.
     */
    private long builtContentVersion = -1L;
    private long builtRecipeVersion = -1L;
    // Set by whichever call rebuilt the offered patterns, until the tick tells the grid.
    private boolean patternsChanged;

    public AEDirectProcessingMachineBlockEntity(BlockPos pos, BlockState state) {
        super(ChexsonsaeutilsContent.AE_DIRECT_PROCESSING_MACHINE_BLOCK_ENTITY.get(), pos, state);
        // Registering the crafting-provider service is what makes the grid ask this entity for
        // patterns and push work to it.
        getMainNode().addService(ICraftingProvider.class, this);
        // Every insertion check builds the machine's recipe index, unless the item is a pack
        // marker.
        bindingInventory.setFilter(new IAEItemFilter() {
            @Override
            public boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
                return isSupportedBindingMachine(stack);
            }
        });
    }

    /**
     * The static ticker only delegates to the instance.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AEDirectProcessingMachineBlockEntity machine) {
        machine.tickTasks();
    }

    public AppEngInternalInventory getMachineBindingInventory() {
        return bindingInventory;
    }

    /**
     * A machine item may be bound when pack rules allow it and it is a pack marker or has at least one indexed
     * recipe. On the client the rules are the snapshot the server sent.
     */
    public boolean isSupportedBindingMachine(ItemStack stack) {
        MachineIdentity identity = MachineIdentity.of(stack);
        // A stack that is not a machine has no identity; before the entity is in a level there is
        // no recipe manager, so nothing can be bound.
        if (identity == null || level == null) {
            return false;
        }
        DirectProcessingPackRules rules = rules();
        // Pack markers skip the index build; other machines must yield at least one indexed recipe
        // under the current rules and imports.
        return rules.allowsMachine(identity) && (rules.isCustomMarker(identity.machineItemId())
                || DirectProcessingAssembly.createMachineRecipeIndexBuilder()
                        .build(identity, level.getRecipeManager(), level.registryAccess(), rules, imports).supported());
    }

    /**
     * Maps recipe types imported from JEI onto the bound machine the request names; a disabled request removes the
     * imports that named its types. Refused, changing nothing, when that machine is not bound here, the ticks are
     * not positive, pack rules forbid importing any of the types, or the signatures are malformed or of other types.
     */
    public boolean importRecipes(MachineRecipeConfigImportRequest request) {
        // The machine is found by item id among the bound machines, first match in slot order.
        MachineIdentity bound = boundMachines().stream()
                .filter(machine -> machine.machineItemId().equals(request.machineItemId())).findFirst().orElse(null);
        // Every named type must be importable for this machine; one forbidden type refuses the
        // whole request.
        if (level == null || bound == null || request.recipeTypeIds().isEmpty() || request.defaultTicks() <= 0
                || !request.recipeTypeIds().stream().allMatch(type -> rules().allowsImport(bound, type))) {
            return false;
        }
        try {
            // Each signature hint must belong to one of the request's own types. Parsing is done
            // only to validate, so a parse error also refuses the request.
            if (MachineRecipeImportedSignature.parseJson(level.registryAccess(), request.signatureHintsJson()).stream()
                    .anyMatch(signature -> !request.recipeTypeIds().contains(signature.recipeTypeId()))) {
                return false;
            }
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        if (request.enabled()) {
            // The server's own block id is kept, whatever the client sent.
            var stored = new MachineRecipeConfigImportRequest(bound.machineItemId(), bound.blockId(), request.recipeTypeIds(),
                    request.defaultTicks(), request.ioMode(), request.keyTypes(), true, request.signatureHintsJson());
            // Record equality drops an identical request, so re-enabling the same import does not
            // stack.
            if (!imports.contains(stored)) {
                imports.add(stored);
            }
        } else {
            // Any stored import for this machine sharing at least one type is removed whole. For
            // example, stored types [a, b] and a disabled request for [b] drop the entire [a, b]
            // entry.
            imports.removeIf(stored -> stored.machineItemId().equals(bound.machineItemId())
                    && stored.recipeTypeIds().stream().anyMatch(request.recipeTypeIds()::contains));
        }
        // Bumping the counter makes the next refresh rebuild the patterns with the new imports.
        contentVersion++;
        saveChanges();
        return true;
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        refreshPatterns();
        // The grid gets an immutable copy, so later rebuilds do not change a list it holds.
        return List.copyOf(offered.keySet());
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        // Refreshing first means a pattern removed since the grid last asked is refused here.
        refreshPatterns();
        OfferedPattern pattern = offered.get(patternDetails);
        if (pattern == null || isBusy(patternDetails)) {
            return false;
        }
        // A null task means the supplied inputs could not be compiled against the pattern; nothing
        // is queued.
        ProcessingTask task = ProcessingTask.compile(pattern.compatibility(), inputHolder, pattern.ticks());
        if (task == null) {
            return false;
        }
        tasks.add(task);
        saveChanges();
        return true;
    }

    @Override
    public boolean isBusy() {
        // The provider counts as busy only when every bound machine has a running task. With no
        // machines bound, allMatch over an empty stream is true, so it reports busy.
        return boundMachines().stream().allMatch(machine -> tasks.stream()
                .anyMatch(task -> machine.equals(MachineIdentity.of(task.patternDefinition()))));
    }

    // A pattern runs on the machine its definition is, which is busy while a task of it runs.
    private boolean isBusy(IPatternDetails pattern) {
        // Only the item is compared, so a task for any recipe of the same machine item blocks
        // every other recipe of that machine.
        return tasks.stream().anyMatch(task -> task.patternDefinition().is(pattern.getDefinition().getItem()));
    }

    @Override
    public long chexsonsaeutils$getNeoEcoBatchCapacity(IPatternDetails pattern) {
        refreshPatterns();
        // A free, offered pattern accepts a batch of any size; otherwise capacity is zero.
        return offered.containsKey(pattern) && !isBusy(pattern) ? Long.MAX_VALUE : 0L;
    }

    @Override
    public boolean chexsonsaeutils$pushNeoEcoBatch(IPatternDetails pattern, List<GenericStack> inputs, List<GenericStack> outputs,
            List<GenericStack> containerItems, UUID craftingJobId, long batchSize) {
        refreshPatterns();
        OfferedPattern offeredPattern = offered.get(pattern);
        if (offeredPattern == null || isBusy(pattern)) {
            return false;
        }
        // Signatures are tried in order, and the first one that compiles becomes the single queued
        // task.
        for (RecipeSignature signature : offeredPattern.compatibility().signatures()) {
            ProcessingTask task = ProcessingTask.compileNeoEcoBatch(pattern, signature, inputs, outputs, containerItems,
                    batchSize, offeredPattern.ticks(), craftingJobId);
            if (task != null) {
                tasks.add(task);
                saveChanges();
                return true;
            }
        }
        return false;
    }

    private void tickTasks() {
        // Refreshing here lets recipe reloads reach the grid even when nothing asked. The flag
        // also covers rebuilds already done inside getAvailablePatterns or a push, and it is
        // cleared before the update is requested.
        if (refreshPatterns() || patternsChanged) {
            patternsChanged = false;
            ICraftingProvider.requestUpdate(getMainNode());
        }
        // Without a grid, tasks still advance but stay queued once finished.
        IGrid grid = getMainNode().getGrid();
        boolean changed = false;
        for (Iterator<ProcessingTask> iterator = tasks.iterator(); iterator.hasNext(); ) {
            ProcessingTask task = iterator.next();
            // A task that finishes on this tick is delivered on the same tick, because the
            // completion check comes after the advance.
            if (!task.isReadyToComplete()) {
                task.advance(1);
                changed = true;
            }
            // A finished task waits until the grid's storage takes its whole payload.
            if (task.isReadyToComplete() && grid != null && deliver(grid, task.buildOutputPayload())) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            saveChanges();
        }
    }

    /**
     * Returns true only when the whole payload went into storage.
     */
    private boolean deliver(IGrid grid, List<GenericStack> payload) {
        MEStorage storage = grid.getStorageService().getInventory();
        IActionSource source = IActionSource.ofMachine(this);
        for (GenericStack stack : payload) {
            // The simulated pass refuses early if any single stack would be cut short.
            if (storage.insert(stack.what(), stack.amount(), Actionable.SIMULATE, source) < stack.amount()) {
                return false;
            }
        }
        // Storage may take each stack alone but not all of them (or a repeated key) together: then what it took is
        // taken back and the task waits.
        List<GenericStack> inserted = new ArrayList<>();
        for (GenericStack stack : payload) {
            long accepted = storage.insert(stack.what(), stack.amount(), Actionable.MODULATE, source);
            inserted.add(new GenericStack(stack.what(), accepted));
            if (accepted < stack.amount()) {
                // The rollback extracts every partial amount recorded so far, including the short
                // one that stopped the loop.
                inserted.forEach(taken -> storage.extract(taken.what(), taken.amount(), Actionable.MODULATE, source));
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the offered patterns when anything they depend on changed; true when it did.
     */
    private boolean refreshPatterns() {
        long recipeVersion = MachineRecipeReloadTracker.version();
        // The && binds tighter than ||, so this returns false when there is no level, or when both
        // versions match the last build.
        if (level == null || contentVersion == builtContentVersion && recipeVersion == builtRecipeVersion) {
            return false;
        }
        builtContentVersion = contentVersion;
        builtRecipeVersion = recipeVersion;
        patternsChanged = true;
        // The map is cleared before rebuilding, so patterns of unbound machines or removed recipes
        // disappear.
        offered.clear();
        MachineRecipeIndexBuilder builder = DirectProcessingAssembly.createMachineRecipeIndexBuilder();
        for (MachineIdentity machine : boundMachines()) {
            var index = builder.build(machine, level.getRecipeManager(), level.registryAccess(), rules(), imports);
            for (var entry : index.entries()) {
                // Each index entry becomes a pattern whose definition is the machine item tagged
                // with that recipe; its tick count stays beside it.
                var compatibility = PatternCompatibility.forRecipe(definition(machine, entry.recipeId()), entry.shape(), entry.signatures());
                offered.putIfAbsent(compatibility.pattern(), new OfferedPattern(compatibility, entry.ticks()));
            }
        }
        return true;
    }

    // The pattern's definition is the machine item, marked with the recipe it runs.
    private static AEItemKey definition(MachineIdentity machine, ResourceLocation recipeId) {
        // The item comes from the registry by the machine's item id.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(machine.machineItemId()));
        CompoundTag tag = new CompoundTag();
        // The recipe id in custom data makes every recipe of one machine a distinct pattern key.
        tag.putString("direct_processing_recipe", recipeId.toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return AEItemKey.of(stack);
    }

    private Set<MachineIdentity> boundMachines() {
        // The set removes repeats and keeps slot order, which also fixes the order patterns are
        // offered in.
        Set<MachineIdentity> machines = new LinkedHashSet<>();
        for (int slot = 0; slot < bindingInventory.size(); slot++) {
            MachineIdentity machine = MachineIdentity.of(bindingInventory.getStackInSlot(slot));
            if (machine != null) {
                machines.add(machine);
            }
        }
        return machines;
    }

    private DirectProcessingPackRules rules() {
        // The client uses the rules snapshot it was sent, and the server uses its current rules.
        return level != null && level.isClientSide() ? DirectProcessingPackRulesRegistry.clientCurrent() : DirectProcessingPackRulesRegistry.current();
    }

    @Override
    public void saveChangedInventory(AppEngInternalInventory inv) {
        // Any binding change is saved at once.
        saveChanges();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inv, int slot) {
        // Any slot change only bumps the counter; the rebuild waits for the next refresh.
        contentVersion++;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        bindingInventory.writeToNBT(tag, NBT_BINDING, registries);
        // Each task writes its own compound into a list under the tasks key.
        ListTag taskTags = new ListTag();
        tasks.forEach(task -> taskTags.add(task.writeToTag(registries)));
        tag.put(NBT_TASKS, taskTags);
        ListTag importTags = new ListTag();
        imports.forEach(request -> importTags.add(writeImport(request)));
        tag.put(NBT_IMPORTS, importTags);
    }

    /**
     * A task saved by an older version as an aggregated pipeline is refused with an exception, so the machine does
     * not load rather than run it as a plain batch.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        bindingInventory.readFromNBT(tag, NBT_BINDING, registries);
        // Tasks and imports are cleared first, so loaded data replaces rather than adds to what
        // the entity held.
        tasks.clear();
        for (Tag entry : tag.getList(NBT_TASKS, Tag.TAG_COMPOUND)) {
            ProcessingTask task = ProcessingTask.readFromTag((CompoundTag) entry, registries);
            // Tasks that read back as null are dropped silently.
            if (task != null) {
                tasks.add(task);
            }
        }
        imports.clear();
        for (Tag entry : tag.getList(NBT_IMPORTS, Tag.TAG_COMPOUND)) {
            imports.add(readImport((CompoundTag) entry));
        }
        // Bumping the counter forces the next refresh to rebuild from the loaded bindings and
        // imports.
        contentVersion++;
    }

    private static CompoundTag writeImport(MachineRecipeConfigImportRequest request) {
        CompoundTag tag = new CompoundTag();
        tag.putString("machine", request.machineItemId().toString());
        // The block id is optional and written only when present; readImport turns a missing key
        // back into null.
        if (request.machineBlockId() != null) {
            tag.putString("block", request.machineBlockId().toString());
        }
        tag.put("types", writeIds(request.recipeTypeIds()));
        tag.putInt("ticks", request.defaultTicks());
        tag.putString("io_mode", request.ioMode());
        tag.put("key_types", writeIds(request.keyTypes()));
        tag.putBoolean("enabled", request.enabled());
        tag.putString("signatures", request.signatureHintsJson());
        return tag;
    }

    private static MachineRecipeConfigImportRequest readImport(CompoundTag tag) {
        // Each field mirrors writeImport. A malformed id makes ResourceLocation.parse throw during
        // loading.
        return new MachineRecipeConfigImportRequest(ResourceLocation.parse(tag.getString("machine")),
                tag.contains("block") ? ResourceLocation.parse(tag.getString("block")) : null, readIds(tag.getList("types", Tag.TAG_STRING)),
                tag.getInt("ticks"), tag.getString("io_mode"), readIds(tag.getList("key_types", Tag.TAG_STRING)),
                tag.getBoolean("enabled"), tag.getString("signatures"));
    }

    private static ListTag writeIds(List<ResourceLocation> ids) {
        ListTag list = new ListTag();
        ids.forEach(id -> list.add(StringTag.valueOf(id.toString())));
        return list;
    }

    private static List<ResourceLocation> readIds(ListTag list) {
        List<ResourceLocation> ids = new ArrayList<>();
        // Each string entry is parsed back into an id in list order.
        list.forEach(entry -> ids.add(ResourceLocation.parse(entry.getAsString())));
        return ids;
    }

    /**
     * Pairs a built pattern's compatibility with the tick count each run of it takes.
     */
    private record OfferedPattern(PatternCompatibility compatibility, int ticks) {
    }
}

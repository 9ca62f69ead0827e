/*
 * Block entity that lists molecular-assembler patterns from its slots to an AE2 grid and completes
 * each accepted push instantly. Instead of crafting, it adds the pattern outputs and
 * consumed-input remainders to a BigInteger backlog, which each server tick tries to hand back to
 * the grid. Pattern slots live in a PatternSlotStore whose writes are mirrored into level saved
 * data keyed by block position, while decoded patterns come from LocalPatternProviderFacade after
 * dirty slots are refreshed. Three push paths feed the same backlog: the standard pushPattern,
 * declared batches, and NeoEco batches. Each path first refreshes dirty patterns and then checks
 * that the node is active and the pattern is held here.
 */
package git.chexson.chexsonsaeutils.blockentity.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.me.helpers.MachineSource;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.WideCeilings;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;
import git.chexson.chexsonsaeutils.crafting.CraftingOutputRouter;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchHost;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchOutputReceiver;
import git.chexson.chexsonsaeutils.crafting.hostbatch.HolderBatchProvider;
import git.chexson.chexsonsaeutils.crafting.persistence.ExtremeAssemblerPatternHostSavedData;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoBatchOutputBuffer;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoExactBatchHost;
import git.chexson.chexsonsaeutils.menu.matrix.DecodedPatternEntryCache;
import git.chexson.chexsonsaeutils.menu.matrix.DirtySlotPatternRefreshScheduler;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixDisplay;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixSearch;
import git.chexson.chexsonsaeutils.menu.matrix.PatternMatrixSource;
import git.chexson.chexsonsaeutils.menu.matrix.PatternSlotStore;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchTerms;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public abstract class AbstractExtremeAssemblerHostBlockEntity extends AENetworkedBlockEntity
        implements PatternContainer,
        ICraftingProvider,
        InternalInventoryHost,
        HolderBatchProvider,
        DeclaredBatchHost,
        NeoEcoExactBatchHost,
        PatternMatrixSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NBT_VIRTUAL_PENDING_OUTPUTS = "virtualPendingOutputs";

    /**
     * NBT key for the exact amount, stored only when the inline amount had to be capped.
     */
    private static final String NBT_VIRTUAL_AMOUNT_WIDE = "#virtualAmountWide";

    /**
     * Read anew at each call, so the slot count is fixed per block entity when its fields are
     * built and later config changes don't resize it.
     */
    private static int configTotalPatternSlots() {
        return ChexsonsaeutilsCompatibilityConfig.intValue(ChexsonsaeutilsCompatibilityConfig.EXTREME_ASSEMBLER_TOTAL_PATTERN_SLOTS);
    }

    protected final MachineSource actionSource = new MachineSource(this);
    /**
     * The scheduler, cache and store share one slot count; the store reports each written slot
     * through persistPatternSlot so saved data follows it.
     */
    protected final DirtySlotPatternRefreshScheduler refreshScheduler = new DirtySlotPatternRefreshScheduler(configTotalPatternSlots());
    protected final DecodedPatternEntryCache decodedPatternEntryCache = new DecodedPatternEntryCache(configTotalPatternSlots());
    protected final PatternSlotStore patternStore = new PatternSlotStore(this, this.refreshScheduler,
            configTotalPatternSlots(), this::persistPatternSlot);
    protected final LocalPatternProviderFacade localPatternProviderFacade = new LocalPatternProviderFacade(this,
            this.patternStore, this.refreshScheduler, this.decodedPatternEntryCache);

    private final VirtualPatternInventoryContainer automationContainer = new VirtualPatternInventoryContainer(this);
    private final VirtualPatternItemHandler automationItemHandler = new VirtualPatternItemHandler(automationContainer);

    private final String patternSlotsSummaryTranslationKey;
    /**
     * Returned by isLocalOptimizationEnabled; starts true and is not reassigned anywhere in this
     * class.
     */
    private boolean localOptimizationEnabled = true;

    /**
     * Outputs (and consumed-input remainders) of accepted firings, buffered
     * per key at {@code BigInteger} until they are delivered to the grid.
     */
    private final WideKeyCounter pendingVirtualOutputs = new WideKeyCounter();

    /**
     * Set after a flush that leaves keys undelivered, and cleared when the backlog is empty, on
     * loadTag and on clearContent.
     */
    private boolean virtualReturnStalled;

    /**
     * False until the slots have been filled from level saved data; loadTag resets it to force a
     * re-import.
     */
    private boolean externalPatternsLoaded;

    /**
     * Marks a full provider refresh still owed because node or grid was missing;
     * forceProviderRefreshIfReady performs it and clears the flag.
     */
    private boolean providerRefreshAfterReadyPending;

    protected AbstractExtremeAssemblerHostBlockEntity(BlockEntityType<?> blockEntityType, BlockPos pos,
            BlockState blockState, String patternSlotsSummaryTranslationKey) {
        super(blockEntityType, pos, blockState);
        this.patternSlotsSummaryTranslationKey = patternSlotsSummaryTranslationKey;
        // Draws no idle power and registers itself as the grid's crafting provider for this node.
        getMainNode()
                .setIdlePowerUsage(0.0)
                .addService(ICraftingProvider.class, this);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
            AbstractExtremeAssemblerHostBlockEntity blockEntity) {
        // Client copies never tick the backlog or pattern logic.
        if (!level.isClientSide()) {
            blockEntity.serverTick();
        }
    }

    @Override
    public void onReady() {
        super.onReady();
        // Patterns must be imported before the dirty refresh, or the refresh would decode empty
        // slots.
        loadExternalPatternsIfNeeded();
        this.localPatternProviderFacade.markAllDirty();
        this.localPatternProviderFacade.refreshDirtyPatterns();
        // The grid may not exist yet at this point, so the refresh is left pending for serverTick
        // to retry.
        this.providerRefreshAfterReadyPending = true;
        forceProviderRefreshIfReady();
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        // Persist the full pending backlog with exact BigInteger amounts.
        if (!this.pendingVirtualOutputs.isEmpty()) {
            data.put(NBT_VIRTUAL_PENDING_OUTPUTS,
                    writeVirtualOutputs(this.pendingVirtualOutputs, registries));
        } else {
            // Removing the key keeps a stale list from surviving when the backlog has just been
            // drained.
            data.remove(NBT_VIRTUAL_PENDING_OUTPUTS);
        }
        saveCustomState(data, registries);
    }

    /**
     * Packs the pending backlog: amounts up to {@link WideCeilings#LONG_ACCOUNT}
     * are stored inline; above that an extra byte array carries the exact
     * {@code BigInteger} bytes, so every buffered unit survives a reload.
     */
    static ListTag writeVirtualOutputs(WideKeyCounter buffer, HolderLookup.Provider registries) {
        ListTag pendingOutputsTag = new ListTag();
        for (AEKey key : buffer.keys()) {
            java.math.BigInteger exact = buffer.getExact(key);
            // Zero or negative balances are not written, so they don't come back after a reload.
            if (exact.signum() <= 0) {
                continue;
            }
            // Example: with an exact amount above LONG_ACCOUNT, the inline stack carries
            // LONG_ACCOUNT and the byte array carries the true value; at or below the ceiling only
            // the inline amount is written.
            CompoundTag entry = GenericStack.writeTag(registries,
                    new GenericStack(key, exact.min(WideCeilings.LONG_ACCOUNT).longValueExact()));
            if (exact.compareTo(WideCeilings.LONG_ACCOUNT) > 0) {
                entry.putByteArray(NBT_VIRTUAL_AMOUNT_WIDE, exact.toByteArray());
            }
            pendingOutputsTag.add(entry);
        }
        return pendingOutputsTag;
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        readVirtualOutputs(this.pendingVirtualOutputs,
                        data.getList(NBT_VIRTUAL_PENDING_OUTPUTS, Tag.TAG_COMPOUND), registries);
        // A reload starts unstalled; the next flush decides again.
        this.virtualReturnStalled = false;

        // Force a re-import of the external pattern snapshot and drop all
        // decoded state, since loadTag does not re-run the constructors.
        this.externalPatternsLoaded = false;
        this.refreshScheduler.clear();
        this.decodedPatternEntryCache.clear();
        // Clearing the facade and then marking all dirty makes the next refresh decode every slot
        // from scratch.
        this.localPatternProviderFacade.clear();
        this.localPatternProviderFacade.markAllDirty();

        loadCustomState(data, registries);
    }

    /**
     * Hook for the concrete machine to persist custom state. Called from
     * {@link #saveAdditional}.
     */
    protected void saveCustomState(CompoundTag data, HolderLookup.Provider registries) {
    }

    /**
     * Hook for the concrete machine to restore custom state. Called from
     * {@link #loadTag} after the virtual-output backlog has been restored.
     */
    protected void loadCustomState(CompoundTag data, HolderLookup.Provider registries) {
    }

    @Override
    public void saveChangedInventory(AppEngInternalInventory inventory) {
        saveChanges();
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        // Only writes to the pattern inventory go to the store, which queues that slot for refresh
        // and persistence.
        if (inventory == this.patternStore.inventory()) {
            this.patternStore.onSlotWritten(slot);
        }
        saveChanges();
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        // Refreshing first means a pattern inserted since the last tick is already listed.
        this.localPatternProviderFacade.refreshDirtyPatterns();
        return this.localPatternProviderFacade.getAvailablePatterns();
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        // Refresh before the contains check, or a just-inserted pattern would be refused.
        this.localPatternProviderFacade.refreshDirtyPatterns();
        if (!getMainNode().isActive()) {
            return false;
        }
        if (!(patternDetails instanceof IMolecularAssemblerSupportedPattern supportedPattern)) {
            return false;
        }
        if (this.localPatternProviderFacade.contains(patternDetails)) {
            // A held pattern is accepted whenever at least one firing can be derived from the
            // holder; no other capacity is checked.
            return acceptVirtualOutputs(supportedPattern, inputHolder);
        }
        return false;
    }

    /**
     * Restores the pending backlog into {@code buffer} from the persisted
     * {@code ListTag}. Invalid entries are skipped individually; entries
     * without a wide amount use the inline amount.
     */
    static void readVirtualOutputs(WideKeyCounter buffer, ListTag data,
            HolderLookup.Provider registries) {
        // The target is cleared first, so reading replaces the backlog rather than merging into
        // it.
        buffer.clear();
        for (Tag raw : data) {
            if (!(raw instanceof CompoundTag tag)) {
                continue;
            }
            var stack = GenericStack.readTag(registries, tag);
            // An entry whose item can't be resolved is dropped alone; the rest of the list still
            // loads.
            if (stack == null || stack.what() == null || stack.amount() <= 0) {
                continue;
            }
            // The wide byte array, when present, overrides the capped inline amount, restoring the
            // exact value.
            buffer.add(stack.what(),
                    tag.contains(NBT_VIRTUAL_AMOUNT_WIDE, Tag.TAG_BYTE_ARRAY)
                            ? new java.math.BigInteger(tag.getByteArray(NBT_VIRTUAL_AMOUNT_WIDE))
                            : java.math.BigInteger.valueOf(stack.amount()));
        }
    }

    /**
     * Captures one {@code pushPattern} call for the given pattern. Derives the
     * execution count from what the pusher actually placed in the holder, then
     * buffers the resulting outputs and remainders.
     */
    private boolean acceptVirtualOutputs(IMolecularAssemblerSupportedPattern pattern,
            @Nullable KeyCounter[] inputHolder) {
        // The count comes from what was actually placed in the holder, not from any requested
        // amount.
        long executions = deriveHolderExecutions(pattern, inputHolder);
        if (executions <= 0L) {
            return false;
        }
        return bufferVirtualOutputs(pattern, inputHolder, executions, false);
    }

    /**
     * Buffers outputs/leftovers for {@code executions} accepted firings. When
     * {@code holderIsUnitPrototype} the holder is one firing's templates.
     */
    private boolean bufferVirtualOutputs(IMolecularAssemblerSupportedPattern pattern,
            @Nullable KeyCounter[] inputHolder, long executions,
            boolean holderIsUnitPrototype) {
        if (executions <= 0L) {
            return false;
        }
        WideKeyCounter buffered = virtualOutputs(pattern, inputHolder,
                java.math.BigInteger.valueOf(executions), holderIsUnitPrototype);
        // A pattern with no positive outputs and no remainders gives an empty result, and the push
        // is refused.
        if (buffered.isEmpty()) {
            return false;
        }
        for (AEKey key : buffered.keys()) {
            this.pendingVirtualOutputs.add(key, buffered.getExact(key));
        }
        // Saved right away so accepted outputs are persisted even if the chunk unloads before the
        // next flush.
        saveChanges();
        return true;
    }

    @Override
    public long chexsonsaeutils$getNeoEcoBatchCapacity(IPatternDetails pattern) {
        this.localPatternProviderFacade.refreshDirtyPatterns();
        if (!getMainNode().isActive()) {
            return 0L;
        }
        if (!(pattern instanceof IMolecularAssemblerSupportedPattern)) {
            return 0L;
        }
        // Unlimited for patterns held here, nothing otherwise.
        return this.localPatternProviderFacade.contains(pattern) ? Long.MAX_VALUE : 0L;
    }

    @Override
    public boolean chexsonsaeutils$pushNeoEcoBatch(IPatternDetails pattern,
            List<GenericStack> inputs, List<GenericStack> outputs, List<GenericStack> remainders,
            UUID craftingJobId, long count) {
        // The long count is widened so both NeoEco paths share the exact-count logic.
        return chexsonsaeutils$pushNeoEcoExactBatch(pattern, inputs, outputs, remainders,
                craftingJobId, java.math.BigInteger.valueOf(count));
    }

    @Override
    public boolean chexsonsaeutils$pushNeoEcoExactBatch(IPatternDetails pattern,
            List<GenericStack> inputs, List<GenericStack> outputs, List<GenericStack> remainders,
            UUID craftingJobId, java.math.BigInteger count) {
        // Reuses the capacity check, which also refreshes patterns and checks node activity and
        // holding.
        if (chexsonsaeutils$getNeoEcoBatchCapacity(pattern) <= 0L) {
            return false;
        }
        // Outputs and remainders go into the pending backlog; it is flushed on the server tick.
        if (!NeoEcoBatchOutputBuffer.append(
                this.pendingVirtualOutputs, outputs, remainders, count)) {
            return false;
        }
        saveChanges();
        return true;
    }

    /**
     * Derives how many firings the pusher actually accepted, from the total
     * number of templates it placed in the holder. Returns 0 when any input
     * slot is missing or empty.
     */
    static long deriveHolderExecutions(IPatternDetails pattern, @Nullable KeyCounter[] inputHolder) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs.length == 0) {
            // A pattern with no inputs counts as a single firing per push.
            return 1L;
        }
        // A holder shorter than the input list cannot satisfy every input.
        if (inputHolder == null || inputHolder.length < inputs.length) {
            return 0L;
        }
        // Zero capture when any input slot is missing, empty or has no multiplier.
        for (int i = 0; i < inputs.length; i++) {
            var holder = inputHolder[i];
            // A non-positive multiplier is rejected here, before the division below could divide
            // by it.
            if (holder == null || holder.isEmpty() || inputs[i].getMultiplier() <= 0) {
                return 0L;
            }
        }
        // Firings are the total templates placed divided by the per-firing
        // multiplier, limited by the scarcest input.
        java.math.BigInteger executions = java.math.BigInteger.valueOf(Long.MAX_VALUE);
        for (int i = 0; i < inputs.length; i++) {
            var holder = inputHolder[i];
            java.math.BigInteger templates = java.math.BigInteger.ZERO;
            for (var entry : holder) {
                if (entry.getKey() == null || entry.getLongValue() <= 0) {
                    continue;
                }
                // Example: a possible input of 1000 units and a holder entry of 6000 give 6
                // templates; with multiplier 2 that slot allows 3 firings, and a second slot
                // allowing 4 leaves 3. Integer division drops partial templates.
                templates = templates.add(java.math.BigInteger.valueOf(
                        entry.getLongValue() / templateAmountFor(inputs[i], entry.getKey())));
            }
            executions = executions.min(templates.divide(java.math.BigInteger.valueOf(inputs[i].getMultiplier())));
        }
        return executions.longValueExact();
    }

    /**
     * Derives consumed-input remainders (e.g. an empty bucket from a filled
     * bucket) from the holder. The remainder amount is
     * {@code holderTotal / templateAmount}.
     */
    private static void appendVirtualRemainders(IPatternDetails pattern,
            @Nullable KeyCounter[] inputHolder, WideKeyCounter buffer) {
        if (inputHolder == null) {
            return;
        }
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        // Only slots present in both the pattern and the holder are scanned.
        int slots = Math.min(inputs.length, inputHolder.length);
        for (int i = 0; i < slots; i++) {
            KeyCounter holder = inputHolder[i];
            if (holder == null || holder.isEmpty()) {
                continue;
            }
            IPatternDetails.IInput input = inputs[i];
            for (var entry : holder) {
                AEKey template = entry.getKey();
                long holderTotal = entry.getLongValue();
                if (template == null || holderTotal <= 0) {
                    continue;
                }
                // Keys that leave nothing behind are skipped; only keys with a remaining key
                // produce output.
                AEKey remainder = input.getRemainingKey(template);
                if (remainder == null) {
                    continue;
                }
                long amountPerEmptyTemplate = templateAmountFor(input, template);
                // An uneven total is logged but still floored: 6500 units at 1000 per template
                // gives 6 remainders.
                if (holderTotal % amountPerEmptyTemplate != 0) {
                    LOGGER.warn("Extreme assembler virtual remainder: amount {} not divisible by template amount {} for key {} in pattern {}",
                            holderTotal, amountPerEmptyTemplate, template, pattern.getDefinition());
                }
                // One remainder per template in the holder, so remainders follow what was pushed,
                // not the firing count.
                buffer.add(remainder, holderTotal / amountPerEmptyTemplate);
            }
        }
    }

    /**
     * Declared-batch variant of {@link #appendVirtualRemainders}: derives the
     * consumed-input remainders from one firing's prototype, multiplied by the
     * input multiplier and {@code executions}.
     */
    private static void appendDeclaredVirtualRemainders(IPatternDetails pattern,
            @Nullable KeyCounter[] unitPrototype, WideKeyCounter buffer,
            java.math.BigInteger executions) {
        if (unitPrototype == null) {
            return;
        }
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        int slots = Math.min(inputs.length, unitPrototype.length);
        for (int i = 0; i < slots; i++) {
            KeyCounter holder = unitPrototype[i];
            if (holder == null || holder.isEmpty()) {
                continue;
            }
            IPatternDetails.IInput input = inputs[i];
            for (var entry : holder) {
                AEKey template = entry.getKey();
                long prototypeAmount = entry.getLongValue();
                if (template == null || prototypeAmount <= 0) {
                    continue;
                }
                // A consumed key without a remainder is dropped, as in the inline path.
                AEKey remainder = input.getRemainingKey(template);
                if (remainder == null) {
                    continue;
                }
                // The prototype holds one firing, so each remainder key in it adds multiplier ×
                // executions; with multiplier 2 and 5 executions that is 10.
                long perFiring = input.getMultiplier();
                buffer.add(remainder, java.math.BigInteger.valueOf(perFiring).multiply(executions));
            }
        }
    }

    /**
     * Amount of one template for the given key, taken from the matching
     * possible input of {@code input}; at least 1.
     */
    private static long templateAmountFor(IPatternDetails.IInput input, AEKey template) {
        // The first possible input matching the key sets the template size; non-positive amounts
        // are raised to 1.
        for (GenericStack possible : input.getPossibleInputs()) {
            if (possible != null && possible.what() != null && template.matches(possible)) {
                return Math.max(1L, possible.amount());
            }
        }
        // If nothing matches, one unit counts as one template, which also keeps divisors non-zero.
        return 1L;
    }

    @Override
    public boolean isBusy() {
        // Never busy: accepted pushes are only buffered.
        return false;
    }

    @Override
    public Set<AEKey> getEmitableItems() {
        // Emits nothing on its own; items only reach the grid through pattern pushes.
        return Set.of();
    }

    public IGrid getGrid() {
        return getMainNode().getGrid();
    }

    public InternalInventory getTerminalPatternInventory() {
        return this.patternStore.inventory();
    }

    @Override
    public PatternContainerGroup getTerminalGroup() {
        // The summary line shows used slots against total slots through the machine's translation
        // key.
        return new PatternContainerGroup(AEItemKey.of(getItemFromBlockEntity()), this.getName(),
                List.of(Component.translatable(this.patternSlotsSummaryTranslationKey,
                        this.patternStore.countNonEmptySlots(), this.patternStore.getTotalSlots())));
    }

    @Override
    public InternalInventory patternMatrixInventory() {
        return this.patternStore.inventory();
    }

    @Override
    public int patternMatrixTotalSlots() {
        return this.patternStore.getTotalSlots();
    }

    @Override
    public ItemStack patternMatrixDisplayStack(int slot) {
        return PatternMatrixDisplay.displayStackFor(
                this.decodedPatternEntryCache, slot, this.patternStore.getStackInSlot(slot), this.getLevel());
    }

    /**
     * Reports 0 for every slot; this class keeps no per-slot status or reason code.
     */
    @Override
    public int patternMatrixStatusCode(int slot) {
        return 0;
    }

    @Override
    public int patternMatrixReasonCode(int slot) {
        return 0;
    }

    @Override
    public long patternMatrixDetailVersion() {
        return 0L;
    }

    @Override
    public PatternMatrixSearchTerms patternMatrixSearchTerms(int slot) {
        var entry = this.decodedPatternEntryCache.get(slot);
        // An undecoded slot passes null details, so the slot gives search terms for nothing.
        return PatternMatrixSearchTerms.from(entry == null ? null : entry.patternDetails());
    }

    @Override
    public boolean patternMatrixMayPlace(ItemStack stack) {
        // Only encoded patterns that decode to molecular-assembler patterns.
        return isSupportedEncodedPattern(stack);
    }

    @Override
    public int patternMatrixSearchMatches(String query, long[] matchBits) {
        return PatternMatrixSearch.findMatches(this.patternStore, this.decodedPatternEntryCache,
                this.getLevel(), query, matchBits);
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
        for (int i = 0; i < this.patternStore.getTotalSlots(); i++) {
            ItemStack stack = this.patternStore.getStackInSlot(i);
            if (!stack.isEmpty()) {
                // Copies go into the drop list so it shares no stack with the store; custom drops
                // follow the pattern items.
                drops.add(stack.copy());
            }
        }
        addCustomDrops(level, pos, drops);
    }

    /**
     * Hook for the concrete machine to add its own block-drops. Called from
     * {@link #addAdditionalDrops} after the pattern-slot items have been added.
     */
    protected void addCustomDrops(Level level, BlockPos pos, List<ItemStack> drops) {
    }

    @Override
    public void clearContent() {
        super.clearContent();
        this.patternStore.clearAll();
        this.refreshScheduler.clear();
        this.decodedPatternEntryCache.clear();
        this.localPatternProviderFacade.clear();
        this.pendingVirtualOutputs.clear();
        this.virtualReturnStalled = false;
        // After clearAll, rewriting from the empty store removes this position's saved-data entry
        // and writes nothing back.
        persistAllPatterns();
        clearCustomContent();
    }

    /**
     * Hook for the concrete machine to clear its own custom content. Called from
     * {@link #clearContent} after pattern slots + pending outputs have been cleared.
     */
    protected void clearCustomContent() {
    }

    public int getTotalPatternSlots() {
        return this.patternStore.getTotalSlots();
    }

    public int getUsedPatternSlots() {
        return this.patternStore.countNonEmptySlots();
    }

    public int getDecodedPatternCount() {
        return this.localPatternProviderFacade.activePatternCount();
    }

    @Override
    public long maxPushExecutions(IPatternDetails pattern) {
        // Buffered provider: no cap on executions per push.
        return Long.MAX_VALUE;
    }

    /**
     * The supported pattern this provider holds for {@code pattern}, or
     * {@code null} when the node is inactive, the pattern is not a
     * molecular-assembler pattern, or it is not held here.
     */
    @Nullable
    private IMolecularAssemblerSupportedPattern acceptedSupportedPattern(
            IPatternDetails pattern) {
        // Refreshes before checking, like pushPattern, so declared-batch checks see the same
        // pattern set.
        this.localPatternProviderFacade.refreshDirtyPatterns();
        if (!getMainNode().isActive()
                || !(pattern instanceof IMolecularAssemblerSupportedPattern supported)) {
            return null;
        }
        return this.localPatternProviderFacade.contains(pattern) ? supported : null;
    }

    @Override
    public boolean supportsDeclaredBatch(IPatternDetails pattern) {
        return acceptedSupportedPattern(pattern) != null;
    }

    @Override
    public boolean declaredBatchFiringsUnbounded() {
        // Declared batches land in the backlog directly, so firings are unbounded.
        return true;
    }

    @Override
    public java.math.BigInteger declaredBatchCapacity(IPatternDetails pattern) {
        // Held patterns report LONG_ACCOUNT as capacity, others zero.
        return acceptedSupportedPattern(pattern) == null
                ? java.math.BigInteger.ZERO : WideCeilings.LONG_ACCOUNT;
    }

    @Override
    public java.math.BigInteger pushDeclaredBatch(IPatternDetails pattern,
            KeyCounter[] unitPrototype, java.math.BigInteger declaredExecutions) {
        IMolecularAssemblerSupportedPattern supported = acceptedSupportedPattern(pattern);
        if (supported == null || declaredExecutions == null
                || declaredExecutions.signum() <= 0) {
            // All or nothing: either every declared execution is buffered and returned, or zero
            // is.
            return java.math.BigInteger.ZERO;
        }
        // The prototype is one firing's inputs, so remainders scale with the declared count.
        WideKeyCounter buffered = virtualOutputs(supported, unitPrototype, declaredExecutions, true);
        if (buffered.isEmpty()) {
            return java.math.BigInteger.ZERO;
        }
        for (AEKey key : buffered.keys()) {
            this.pendingVirtualOutputs.add(key, buffered.getExact(key));
        }
        saveChanges();
        return declaredExecutions;
    }

    /**
     * Computes the outputs and consumed-input remainders for {@code executions}
     * firings of {@code pattern}. Outputs are multiplied by {@code executions}.
     * When {@code holderIsUnitPrototype} the holder is one firing's templates
     * and remainders scale with {@code executions}; otherwise the holder is a
     * whole push and remainders follow {@link #appendVirtualRemainders}.
     */
    static WideKeyCounter virtualOutputs(IPatternDetails pattern,
            @Nullable KeyCounter[] holder, java.math.BigInteger executions,
            boolean holderIsUnitPrototype) {
        WideKeyCounter buffered = new WideKeyCounter();
        // Zero or negative counts produce nothing; callers treat an empty result as a refused
        // push.
        if (executions.signum() <= 0) {
            return buffered;
        }
        for (GenericStack output : pattern.getOutputs()) {
            if (output != null && output.what() != null && output.amount() > 0) {
                // Example: an output of 4 items with 3 executions adds 12 of that key, at exact
                // width.
                buffered.add(output.what(),
                        java.math.BigInteger.valueOf(output.amount()).multiply(executions));
            }
        }
        if (holderIsUnitPrototype) {
            appendDeclaredVirtualRemainders(pattern, holder, buffered, executions);
        } else {
            appendVirtualRemainders(pattern, holder, buffered);
        }
        return buffered;
    }

    /**
     * Empty hooks below: the record calls keep no counts.
     */
    void recordLocalOptimizationHit() {
        // no-op
    }

    void recordDecodeCall() {
        // no-op
    }

    void recordDecodeCacheHit() {
        // no-op
    }

    void recordDirtyRefreshScan(int scannedSlots) {
        // no-op
    }

    void recordProviderUpdate() {
        // no-op
    }

    boolean isLocalOptimizationEnabled() {
        return this.localOptimizationEnabled;
    }

    public ItemStack getPatternAt(int slot) {
        // A copy, so callers can't change slot contents without going through setPatternAt.
        return this.patternStore.getStackInSlot(slot).copy();
    }

    public void setPatternAt(int slot, ItemStack stack) {
        this.patternStore.setStackInSlot(slot, stack);
    }

    public void clearPatternsForAutomation() {
        // The pending backlog is kept; only patterns and decoded state are dropped, and saved data
        // is rewritten to match.
        this.patternStore.clearAll();
        this.localPatternProviderFacade.clear();
        this.decodedPatternEntryCache.clear();
        persistAllPatterns();
        // The grid must drop the removed patterns; if it is not ready yet, the update is deferred.
        requestProviderUpdateIfReady();
    }

    public boolean isSupportedEncodedPattern(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        Level level = getLevel();
        // Decoding needs a level, so with no level every stack is refused.
        if (level == null) {
            return false;
        }
        return PatternDetailsHelper.decodePattern(stack, level) instanceof IMolecularAssemblerSupportedPattern;
    }

    public IItemHandler getAutomationItemHandler() {
        return this.automationItemHandler;
    }

    protected void serverTick() {
        // When the machine is disabled in config, nothing runs, including the backlog flush.
        if (!ChexsonsaeutilsCompatibilityConfig.boolValue(ChexsonsaeutilsCompatibilityConfig.EXTREME_ASSEMBLER_ENABLED)) {
            return;
        }
        // Order matters: import slots, decode dirty ones, announce changes to the grid, then
        // deliver outputs.
        loadExternalPatternsIfNeeded();
        this.localPatternProviderFacade.refreshDirtyPatterns();
        requestProviderUpdateIfLocalPatternsChanged();
        forceProviderRefreshIfReady();
        flushPendingVirtualOutputs();
    }

    /**
     * Accounts a storage-post result against the backlog: subtract what was
     * sent, re-add what remains.
     */
    static void accountVirtualDelivery(WideKeyCounter buffer,
            List<GenericStack> sent, List<GenericStack> remaining) {
        for (GenericStack stack : sent) {
            // The whole sent payload is subtracted first and only the undelivered part added back.
            // Example: send 100, 30 left over, so the key drops by 70.
            buffer.subtract(stack.what(), stack.amount());
        }
        for (GenericStack stack : remaining) {
            if (stack != null && stack.what() != null && stack.amount() > 0) {
                buffer.add(stack.what(), stack.amount());
            }
        }
    }

    /**
     * Snapshot of the backlog as a delivery payload. Amounts above
     * {@link WideCeilings#LONG_ACCOUNT} are capped to it; the rest stays in the
     * backlog for later flushes.
     */
    static List<GenericStack> virtualOutputPayload(WideKeyCounter buffer) {
        List<GenericStack> payload = new ArrayList<>(buffer.size());
        for (AEKey key : buffer.keys()) {
            java.math.BigInteger amount = buffer.getExact(key);
            if (amount.signum() > 0) {
                // Example: a key holding more than LONG_ACCOUNT is sent as exactly LONG_ACCOUNT;
                // the excess stays for a later tick.
                payload.add(new GenericStack(key, amount.min(WideCeilings.LONG_ACCOUNT).longValueExact()));
            }
        }
        return payload;
    }

    /** Total pending units across every key, exact (for stall diagnostics). */
    static java.math.BigInteger pendingVirtualOutputAmount(WideKeyCounter buffer) {
        java.math.BigInteger total = java.math.BigInteger.ZERO;
        for (AEKey key : buffer.keys()) {
            total = total.add(buffer.getExact(key));
        }
        return total;
    }

    private void flushPendingVirtualOutputs() {
        if (this.pendingVirtualOutputs.isEmpty()) {
            // A drained backlog also clears the stall flag.
            if (this.virtualReturnStalled) {
                this.virtualReturnStalled = false;
            }
            return;
        }
        // An inactive node or absent grid leaves the backlog for the next tick.
        if (!getMainNode().isActive() || getGrid() == null) {
            // No powered/loaded grid: the backlog persists until the next tick.
            return;
        }
        IGrid grid = getGrid();
        if (grid.getCraftingService() instanceof DeclaredBatchOutputReceiver receiver) {
            // The live backlog is passed to these router calls, so anything they take from it is
            // gone before the storage payload is built below.
            CraftingOutputRouter.claimBufferedOutputs(this.pendingVirtualOutputs, grid, receiver);
            saveChanges();
        }
        CraftingOutputRouter.claimBufferedCpuOutputs(this.pendingVirtualOutputs, grid);
        saveChanges();

        IStorageService storage = grid.getStorageService();
        if (storage == null) {
            // Keep the backlog and retry later.
            return;
        }
        // The payload is a snapshot taken after the claims, with amounts capped to fit a long.
        List<GenericStack> payload = virtualOutputPayload(this.pendingVirtualOutputs);
        CraftingOutputRouter.RoutingResult routing
                = CraftingOutputRouter.routePayload(storage, this.actionSource, payload, null);
        List<GenericStack> remaining = routing.remainingPayload();
        accountVirtualDelivery(this.pendingVirtualOutputs, payload, remaining);
        // Runs after storage routing, so only what storage left behind is passed on to it.
        CraftingOutputRouter.storeUnrequestedBufferedOutputs(
                this.pendingVirtualOutputs, storage.getInventory(),
                this.actionSource, grid.getCraftingService()::isRequesting);
        // Anything still buffered marks a stall, which is logged each tick until it clears.
        boolean stalled = !this.pendingVirtualOutputs.isEmpty();
        this.virtualReturnStalled = stalled;
        if (stalled) {
            // Undelivered keys stay buffered; log them so the stall is visible.
            java.math.BigInteger stalledAmount = pendingVirtualOutputAmount(this.pendingVirtualOutputs);
            StringBuilder keysSummary = new StringBuilder();
            for (AEKey key : this.pendingVirtualOutputs.keys()) {
                if (keysSummary.length() > 0) {
                    keysSummary.append(", ");
                }
                keysSummary.append(key)
                        .append(" x ")
                        .append(this.pendingVirtualOutputs.getExact(key));
                // The log line stops after about 400 characters so a large backlog doesn't flood
                // the log.
                if (keysSummary.length() > 400) {
                    keysSummary.append("...(more)");
                    break;
                }
            }
            LOGGER.warn(
                    "[chexsonsaeutils-virtual] output flush stalled @ {}: pendingAmount={} first=[{}]",
                    this.worldPosition, stalledAmount, keysSummary);
        }
        saveChanges();
    }

    private void forceProviderRefreshIfReady() {
        // Runs only with a refresh owed and both node and grid present; otherwise the flag stays
        // set for the next attempt.
        if (!this.providerRefreshAfterReadyPending
                || getMainNode().getNode() == null
                || getGrid() == null) {
            return;
        }
        this.localPatternProviderFacade.markAllDirty();
        this.localPatternProviderFacade.refreshDirtyPatterns();
        // The result is ignored; consuming the change flag here keeps the serverTick change check
        // from asking for a second update for the same refresh.
        this.localPatternProviderFacade.consumeProviderVisibleSetUpdatePending();
        ICraftingProvider.requestUpdate(getMainNode());
        this.providerRefreshAfterReadyPending = false;
    }

    private void requestProviderUpdateIfLocalPatternsChanged() {
        if (!this.localPatternProviderFacade.consumeProviderVisibleSetUpdatePending()) {
            return;
        }
        requestProviderUpdateIfReady();
    }

    private void requestProviderUpdateIfReady() {
        if (getMainNode().getNode() == null || getGrid() == null) {
            // With no node or grid, the request becomes a pending full refresh that serverTick
            // carries out later.
            this.providerRefreshAfterReadyPending = true;
            return;
        }
        ICraftingProvider.requestUpdate(getMainNode());
    }

    public void onBlockRemovedFromWorld() {
        // Drops this position's saved pattern data so a later block at the same spot doesn't
        // inherit the patterns.
        persistCleanup();
    }

    private void loadExternalPatternsIfNeeded() {
        // Client levels have no saved data, so loading is skipped there and tried again on a later
        // call.
        if (this.externalPatternsLoaded || !(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        ExtremeAssemblerPatternHostSavedData data = ExtremeAssemblerPatternHostSavedData.get(serverLevel);
        this.patternStore.loadFromExternalSnapshot(data.snapshotSlots(this.worldPosition));
        this.externalPatternsLoaded = true;
        this.localPatternProviderFacade.markAllDirty();
        // The imported patterns must reach the grid, so a full refresh is queued and tried at
        // once.
        this.providerRefreshAfterReadyPending = true;
        forceProviderRefreshIfReady();
    }

    private void persistPatternSlot(int slot) {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Out-of-range slots are ignored rather than written to saved data.
        if (slot < 0 || slot >= this.patternStore.getTotalSlots()) {
            return;
        }
        ExtremeAssemblerPatternHostSavedData data = ExtremeAssemblerPatternHostSavedData.get(serverLevel);
        data.setSlot(this.worldPosition, slot, this.patternStore.getStackInSlot(slot));
    }

    private void persistAllPatterns() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        ExtremeAssemblerPatternHostSavedData data = ExtremeAssemblerPatternHostSavedData.get(serverLevel);
        // The host entry is removed first, so slots emptied since the last write don't linger in
        // saved data.
        data.removeHost(this.worldPosition);
        for (int slot = 0; slot < this.patternStore.getTotalSlots(); slot++) {
            ItemStack stack = this.patternStore.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                data.setSlot(this.worldPosition, slot, stack);
            }
        }
    }

    private void persistCleanup() {
        if (!(this.level instanceof ServerLevel serverLevel)) {
            return;
        }
        ExtremeAssemblerPatternHostSavedData.get(serverLevel).removeHost(this.worldPosition);
    }
}

/*
 * Runs a simulated player on the block in front of this cable part, using items drawn from the ME
 * network. Each tick, tickingRequest first tracks the redstone level and advances the actor's
 * clock. When the game time reaches nextAction, it refills the per-slot buffer from storage
 * (trying fuzzy variants and crafting requests when those cards are installed), then starts a new
 * action or continues the running one, subject to the redstone mode. Items leaving the buffer pass
 * through returnItem, which inserts them into the network or drops them in the world. Any
 * configuration change cancels the action and resets scheduling, and both state and actor data are
 * kept in NBT.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import appeng.api.config.Actionable;
import appeng.api.config.FuzzyMode;
import appeng.api.config.RedstoneMode;
import appeng.api.config.Setting;
import appeng.api.config.Settings;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.parts.IPartCollisionHelper;
import appeng.api.parts.IPartItem;
import appeng.api.parts.IPartModel;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.storage.StorageHelper;
import appeng.api.util.AECableType;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigManagerBuilder;
import appeng.core.definitions.AEItems;
import appeng.items.parts.PartModels;
import appeng.me.helpers.MachineSource;
import appeng.menu.ISubMenu;
import appeng.parts.automation.PlaneModels;
import appeng.parts.automation.UpgradeablePart;
import appeng.util.ConfigInventory;
import appeng.util.SettingsFrom;

import com.google.common.collect.ImmutableSet;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

public final class PlayerSimulationPart extends UpgradeablePart implements PlayerSimulation, IGridTickable,
        ICraftingRequester {
    /**
     * Reuses the formation plane models in their off and on forms; getStaticModels picks one from
     * the power and activity state.
     */
    private static final PlaneModels MODELS = new PlaneModels("part/formation_plane", "part/formation_plane_on");
    private final SimulationMenuOpener menuOpener;
    /**
     * Holds 63 item-only config slots, but only the first availableSlots() of them are used,
     * because desired() returns 0 for the rest. Every change runs configurationChanged, except
     * while loading is set.
     */
    private final ConfigInventory config = ConfigInventory.configStacks(63).supportedType(AEKeyType.items())
            .changeListener(this::configurationChanged).build();
    /**
     * Holds the items already pulled out of the network, one stack per config slot; refill
     * reconciles it against desired() before it tops slots up.
     */
    private final SimulationBuffer buffer = new SimulationBuffer();
    /**
     * Tracks the crafting jobs requested for each slot when the crafting card can't cover a
     * shortfall from storage.
     */
    private final SimulationCrafting crafting = new SimulationCrafting(this);
    /**
     * Counts every extraction and insertion this part makes as done by this machine.
     */
    private final IActionSource source = new MachineSource(this);
    private final Random random = new Random();
    /**
     * Passed to the actor and written to NBT and dismantle data; readOptions keeps this random
     * value when the tag has none.
     */
    private UUID identity = UUID.randomUUID();
    private SimulationSettings.Click click = SimulationSettings.Click.RIGHT;
    private SimulationSettings.ClickFace clickFace = SimulationSettings.ClickFace.AUTO;
    private SimulationSettings.Target target = SimulationSettings.Target.BLOCK;
    private SimulationSettings.Selection selection = SimulationSettings.Selection.ROUND_ROBIN;
    private SimulationSettings.Cooldown cooldown = SimulationSettings.Cooldown.MATCH;
    /**
     * Each button keeps its own press and hold setting; press() and hold() return the pair for the
     * current click.
     */
    private SimulationSettings.Press leftPress = SimulationSettings.Press.HOLD;
    private SimulationSettings.Press rightPress = SimulationSettings.Press.TAP;
    private SimulationSettings.Hold leftHold = SimulationSettings.Hold.CONTINUOUS;
    private SimulationSettings.Hold rightHold = SimulationSettings.Hold.NORMAL;
    private boolean sneaking;
    /**
     * Set only while readFromNBT runs, so that loading the config inventory doesn't trigger a
     * reset of the state being restored.
     */
    private boolean loading;
    /**
     * Set on a rising redstone edge and cleared by beginAction, so each pulse starts at most one
     * new action in SIGNAL_PULSE mode.
     */
    private boolean pulsePending;
    private boolean lastRedstone;
    /**
     * Set when a tick throws; it blocks all actions until configurationChanged clears it, and it
     * is saved so the fault outlasts a reload.
     */
    private boolean faulted;
    /**
     * The last slot chosen by beginAction, fed back to SimulationSchedule.select for round-robin;
     * -1 means none, and readFromNBT rejects anything outside -1..62.
     */
    private int cursor = -1;
    /**
     * The slot the running action uses; -1 when no action is running or when the action was
     * started with no stocked slot.
     */
    private int activeSlot = -1;
    /**
     * Game time at which the next refill happens and a new action may begin; 0 makes the next tick
     * due.
     */
    private long nextAction;
    /**
     * The last result of an interaction, or one of the states set here: idle, redstone, error,
     * offline.
     */
    private String status = "idle";
    /**
     * Saved actor state, used to build the actor lazily and to keep its data while no actor
     * exists.
     */
    private CompoundTag actorData = new CompoundTag();
    /**
     * Null until the first execute and again after removeFromWorld; built from actorData when
     * needed.
     */
    private SimulationActor actor;

    public PlayerSimulationPart(IPartItem<?> item, SimulationMenuOpener opener) {
        super(item);
        this.menuOpener = opener;
        // Registers the part so the grid ticks it and routes crafting results back to
        // insertCraftedItems.
        this.getMainNode().addService(IGridTickable.class, this).addService(ICraftingRequester.class, this);
        this.getMainNode().setIdlePowerUsage(2.0);
    }

    protected int getUpgradeSlots() {
        return 5;
    }

    @Override
    protected void registerSettings(IConfigManagerBuilder builder) {
        super.registerSettings(builder);
        // Changes to these settings go through onSettingChanged, which resets the action like any
        // other config change.
        builder.registerSetting(Settings.REDSTONE_CONTROLLED, RedstoneMode.IGNORE);
        builder.registerSetting(Settings.FUZZY_MODE, FuzzyMode.IGNORE_ALL);
    }

    public RedstoneMode getRSMode() {
        return this.getConfigManager().getSetting(Settings.REDSTONE_CONTROLLED);
    }

    @Override
    public ConfigInventory getConfig() {
        return this.config;
    }

    @Override
    public SimulationSettings.Click click() {
        return this.click;
    }

    @Override
    public SimulationSettings.ClickFace clickFace() {
        return this.clickFace;
    }

    @Override
    public SimulationSettings.Target target() {
        return this.target;
    }

    @Override
    public SimulationSettings.Selection selection() {
        return this.selection;
    }

    @Override
    public SimulationSettings.Cooldown cooldown() {
        return this.cooldown;
    }

    @Override
    public SimulationSettings.Press press() {
        return this.click == SimulationSettings.Click.LEFT ? this.leftPress : this.rightPress;
    }

    @Override
    public SimulationSettings.Hold hold() {
        return this.click == SimulationSettings.Click.LEFT ? this.leftHold : this.rightHold;
    }

    @Override
    public boolean sneaking() {
        return this.sneaking;
    }

    @Override
    public UUID identity() {
        return this.identity;
    }

    @Override
    public String status() {
        return this.status;
    }

    @Override
    public int bufferedAmount(int slot) {
        return this.buffer.get(slot).getCount();
    }

    public ItemStack getMainMenuIcon() {
        return new ItemStack(this.getPartItem());
    }

    @Override
    public void returnToMainMenu(Player player, ISubMenu subMenu) {
        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            this.menuOpener.open(serverPlayer, this);
        }
    }

    /**
     * Opens the menu only on the server but returns true on both sides, so the click counts as
     * handled.
     */
    public boolean onUseWithoutItem(Player player, Vec3 hit) {
        if (player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer) player;
            this.menuOpener.open(serverPlayer, this);
        }

        return true;
    }

    /**
     * Advances the named option to its next value and then resets via configurationChanged. For
     * example, "press" while click is LEFT changes only leftPress. An unknown name throws.
     */
    @Override
    public void cycle(String option) {
        switch (option) {
            case "click" ->
                this.click = SimulationSettings.next(this.click, SimulationSettings.Click.values());
            case "click_face" ->
                this.clickFace = SimulationSettings.next(this.clickFace, SimulationSettings.ClickFace.values());
            case "target" ->
                this.target = SimulationSettings.next(this.target, SimulationSettings.Target.values());
            case "selection" ->
                this.selection = SimulationSettings.next(this.selection, SimulationSettings.Selection.values());
            case "cooldown" ->
                this.cooldown = SimulationSettings.next(this.cooldown, SimulationSettings.Cooldown.values());
            case "press" -> {
                if (this.click == SimulationSettings.Click.LEFT) {
                    this.leftPress = SimulationSettings.next(this.leftPress, SimulationSettings.Press.values());
                } else {
                    this.rightPress = SimulationSettings.next(this.rightPress, SimulationSettings.Press.values());
                }
            }
            case "hold" -> {
                if (this.click == SimulationSettings.Click.LEFT) {
                    this.leftHold = SimulationSettings.next(this.leftHold,
                            SimulationSettings.Hold.values());
                } else {
                    this.rightHold = SimulationSettings.next(this.rightHold,
                            SimulationSettings.Hold.values());
                }
            }
            case "sneaking" -> this.sneaking = !this.sneaking;
            default ->
                throw new IllegalArgumentException("未知模拟面板选项: " + option);
        }

        this.configurationChanged();
    }

    /**
     * Skipped while loading or when the part has no host yet. Clearing faulted lets a failed part
     * retry, and nextAction 0 makes the next tick due at once. Setting lastRedstone to the current
     * level stops a signal that is already on from counting as a fresh pulse.
     */
    private void configurationChanged() {
        if (!this.loading && this.getHost() != null) {
            this.cancelAction();
            this.faulted = false;
            this.nextAction = 0L;
            this.pulsePending = false;
            this.lastRedstone = this.getHost().hasRedstone();
            this.cursor = -1;
            this.getHost().markForSave();
        }
    }

    public void upgradesChanged() {
        this.configurationChanged();
    }

    protected void onSettingChanged(IConfigManager manager, Setting<?> setting) {
        this.configurationChanged();
    }

    @Override
    protected void onMainNodeStateChanged(IGridNodeListener.State reason) {
        super.onMainNodeStateChanged(reason);
        // Stops the actor as soon as the node goes inactive; markForUpdate refreshes clients so
        // the on/off model follows the state.
        if (!this.getMainNode().isActive()) {
            this.cancelAction();
        }

        this.getHost().markForUpdate();
    }

    @Override
    public int availableSlots() {
        // Each capacity card adds 9 slots to the base 18; for example, 2 cards give 36 slots.
        return 18 + 9 * this.getUpgrades().getInstalledUpgrades(AEItems.CAPACITY_CARD);
    }

    /**
     * The config accepts only item keys, so the cast holds; returns null for an empty slot.
     */
    private AEItemKey key(int slot) {
        return (AEItemKey) this.config.getKey(slot);
    }

    /**
     * Caps the configured amount at the item's max stack size: 100 of an item that stacks to 64
     * gives 64. Returns 0 for empty slots and for slots past availableSlots().
     */
    private int desired(int slot) {
        AEItemKey key = this.key(slot);
        return key != null && slot < this.availableSlots()
                ? (int) Math.min(this.config.getAmount(slot), (long) key.toStack().getMaxStackSize())
                : 0;
    }

    public TickingRequest getTickingRequest(IGridNode node) {
        // Asks for a tick every game tick, starting awake, so the redstone edge and the actor
        // clock are updated each tick.
        return new TickingRequest(1, 1, false);
    }

    public TickRateModulation tickingRequest(IGridNode node, int elapsed) {
        if (this.getLevel() instanceof ServerLevel level) {
            boolean redstone = this.getHost().hasRedstone();
            // Edge detection runs before the active and fault checks, so a pulse that arrives
            // while the node is offline is still recorded.
            if (redstone && !this.lastRedstone) {
                this.pulsePending = true;
            }

            this.lastRedstone = redstone;
            if (this.actor != null) {
                this.actor.tickClock();
            }

            if (this.getMainNode().isActive() && !this.faulted) {
                IGrid grid = node.getGrid();

                try {
                    long now = level.getGameTime();
                    boolean due = now >= this.nextAction;
                    if (due) {
                        // The next due time is scheduled from the number of speed cards before
                        // refilling, so a refill that throws doesn't leave the part due on every
                        // tick.
                        this.nextAction = now + SimulationSchedule.interval(
                                this.getUpgrades().getInstalledUpgrades(AEItems.SPEED_CARD));
                        this.refill(grid);
                    }

                    boolean allowed;
                    // Without a redstone card, the redstone mode is ignored and actions are always
                    // allowed.
                    if (this.isUpgradedWith(AEItems.REDSTONE_CARD)) {
                        // A pulse keeps an action that is already running alive until it finishes
                        allowed = switch (this.getRSMode()) {
                            case IGNORE -> true;
                            case HIGH_SIGNAL -> redstone;
                            case LOW_SIGNAL -> !redstone;
                            case SIGNAL_PULSE -> this.pulsePending || this.actor != null && this.actor.busy();
                        };
                    } else {
                        allowed = true;
                    }

                    // A blocked action is cancelled rather than paused, and nextAction has already
                    // moved forward if this tick was due.
                    if (!allowed) {
                        this.cancelAction();
                        this.status = "redstone";
                        return TickRateModulation.SAME;
                    }

                    // Continues a running action unless its slot can no longer feed it, or unless
                    // it started with an empty hand and stock has since arrived.
                    if (this.actor != null && this.actor.busy()) {
                        // True when the active slot's buffer has emptied or no longer belongs to
                        // that slot's configured key.
                        boolean unavailable = this.activeSlot >= 0
                                && (this.buffer.get(this.activeSlot).isEmpty()
                                        || !this.buffer.belongs(this.activeSlot, this.key(this.activeSlot)));
                        // An empty-handed action is restarted once some slot has been stocked again
                        boolean stockedWhileEmpty = this.activeSlot < 0 && due && IntStream
                                .range(0, this.availableSlots()).anyMatch((i) -> !this.buffer.get(i).isEmpty());
                        if (!unavailable && !stockedWhileEmpty) {
                            // Passes due as repeatAllowed, so the actor may only repeat on due
                            // ticks.
                            this.execute(level, this.activeSlot, due);
                        } else {
                            this.cancelAction();
                            if (due) {
                                this.beginAction(level);
                            }
                        }
                    } else if (due) {
                        this.beginAction(level);
                    } else if (this.actor != null) {
                        SimulationInteraction.execute(this.actor, this.buffer, this.cursor, this.availableSlots(),
                                this::key, () -> this.status,
                                this::returnItem);
                        this.getHost().markForSave();
                    }
                } catch (RuntimeException e) {
                    this.faulted = true;
                    this.cancelAction();
                    this.status = "error";
                    LogUtils.getLogger()
                            .error("玩家模拟面板 {} 在 {} 交互失败，已停止；修改配置后可重试",
                                    new Object[] { this.identity, this.getBlockEntity().getBlockPos(), e });
                }

                return TickRateModulation.SAME;
            }

            // Reached when the node is inactive or faulted; the action is cancelled on every such
            // tick.
            this.cancelAction();
            this.status = this.faulted ? "error" : "offline";
            return TickRateModulation.SAME;
        }

        return TickRateModulation.SAME;
    }

    private void refill(IGrid grid) {
        // Walks all 63 slots, not just the available ones, so slots past the limit are reconciled
        // against a desired amount of 0.
        for (int i = 0; i < 63; ++i) {
            AEItemKey key = this.key(i);
            int desired = this.desired(i);
            this.buffer.reconcile(i, key, desired, this::returnItem);
            this.crafting.reconcile(i, key,
                    this.isUpgradedWith(AEItems.CRAFTING_CARD) && desired > 0);
            // For example, desired 64 with 40 buffered leaves 24 missing.
            int missing = desired - this.buffer.get(i).getCount();
            if (missing > 0 && key != null) {
                // When the buffer already holds an item, possibly a fuzzy variant, more of that
                // same item is pulled; otherwise the configured key is used.
                AEItemKey actual = this.buffer.get(i).isEmpty() ? key : AEItemKey.of(this.buffer.get(i));
                long extracted = this.acquire(grid, i, key, actual, missing);
                // Fuzzy substitutes are tried only when the exact pull yielded nothing and the
                // slot is empty. The first variant that yields any items wins, and the exact key
                // is skipped.
                if (extracted == 0L && this.buffer.get(i).isEmpty() && this.isUpgradedWith(AEItems.FUZZY_CARD)) {
                    for (Object2LongMap.Entry<AEKey> entry : grid.getStorageService().getCachedInventory()
                            .findFuzzy(key,
                                    this.getConfigManager().getSetting(Settings.FUZZY_MODE))) {
                        if (entry.getKey() instanceof AEItemKey variant && !variant.equals(key)) {
                            extracted = this.acquire(grid, i, key, variant, missing);
                            if (extracted > 0L) {
                                break;
                            }
                        }
                    }
                }

                missing -= (int) extracted;
                // The rest is crafted only when the buffer is empty or holds the exact key, so
                // crafting never tops up a fuzzy variant.
                if (missing > 0 && (this.buffer.get(i).isEmpty() || key.matches(this.buffer.get(i)))
                        && this.isUpgradedWith(AEItems.CRAFTING_CARD)) {
                    this.crafting.request(i, key, missing, this.getLevel(), grid,
                            this.source);
                    this.getHost().markForSave();
                }
            }
        }

    }

    private long acquire(IGrid grid, int slot, AEItemKey origin, AEItemKey actual, int amount) {
        // Caps the pull at the free room in the actual item's stack. For example, asking 24 of an
        // item that stacks to 16 with 10 buffered gives a limit of 6.
        int limit = Math.min(amount, actual.toStack().getMaxStackSize() - this.buffer.get(slot).getCount());
        long extracted = StorageHelper.poweredExtraction(grid.getEnergyService(),
                grid.getStorageService().getInventory(), actual, (long) limit, this.source);
        if (extracted > 0L) {
            ItemStack stack = this.buffer.get(slot);
            if (stack.isEmpty()) {
                // An empty slot records both the configured origin key and the actual stack; a
                // filled slot grows the stack returned by buffer.get.
                this.buffer.set(slot, origin, actual.toStack((int) extracted));
            } else {
                stack.grow((int) extracted);
            }

            this.getHost().markForSave();
        }

        return extracted;
    }

    /**
     * Consumes the pending pulse before selecting. A cursor past the current slot count, for
     * example after capacity cards are removed, is treated as -1. When no slot is stocked,
     * select's -1 is kept out of cursor and the actor acts empty-handed.
     */
    private void beginAction(ServerLevel level) {
        this.pulsePending = false;
        int slot = SimulationSchedule.select(this.selection, this.availableSlots(),
                this.cursor >= this.availableSlots() ? -1 : this.cursor, (i) -> !this.buffer.get(i).isEmpty(),
                this.random);
        if (slot >= 0) {
            this.cursor = slot;
        }

        this.execute(level, slot, true);
    }

    /**
     * Builds the actor lazily from actorData and repositions it on each call, because the side,
     * click face or sneaking may have changed. Save is marked even when the interaction throws,
     * and activeSlot is cleared once the actor is no longer busy.
     */
    private void execute(ServerLevel level, int slot, boolean repeatAllowed) {
        if (this.actor == null) {
            this.actor = new SimulationActorImpl(level, this.identity, this.actorData);
        }

        this.actor.position(this.getBlockEntity().getBlockPos(), this.getSide(),
                this.clickFace, this.sneaking);
        this.activeSlot = slot;

        try {
            this.status = SimulationInteraction.execute(this.actor, this.buffer,
                    slot, this.availableSlots(), this::key, () -> this.actor.act(this.click, this.target,
                            this.cooldown, this.press(), this.hold().ticks, repeatAllowed),
                    this::returnItem);
        } finally {
            this.getHost().markForSave();
        }

        if (!this.actor.busy()) {
            this.activeSlot = -1;
        }

    }

    private void cancelAction() {
        if (this.actor != null) {
            this.actor.cancel();
        }

        this.activeSlot = -1;
    }

    /**
     * Shrinks the given stack by the amount the network accepted; with no grid nothing is
     * accepted. Any remainder is spawned at the centre of the block in front of the face, and a
     * warning is logged.
     */
    private void returnItem(ItemStack stack) {
        IGrid grid = this.getMainNode().getGrid();
        AEItemKey key = AEItemKey.of(stack);
        long inserted = grid == null ? 0L
                : grid.getStorageService().getInventory().insert(key, (long) stack.getCount(), Actionable.MODULATE,
                        this.source);
        stack.shrink((int) inserted);
        if (!stack.isEmpty() && this.getLevel() instanceof ServerLevel level) {
            Vec3 pos = Vec3.atCenterOf(this.getBlockEntity().getBlockPos().relative(this.getSide()));
            level.addFreshEntity(new ItemEntity(level, pos.x, pos.y, pos.z, stack));
            LogUtils.getLogger().warn("玩家模拟面板 {} 的网络拒绝回收 {}，已掉落到 {}",
                    new Object[] { this.identity, stack, pos });
        }

    }

    /**
     * Drains every buffer back to the network and cancels crafting. It then holds off the next
     * refill for 20 ticks so the items aren't pulled straight back out.
     */
    @Override
    public void returnBuffers() {
        this.cancelAction();
        this.buffer.drain(this::returnItem);
        this.crafting.cancelAll();
        this.nextAction = this.getLevel().getGameTime() + 20L;
        this.getHost().markForSave();
    }

    @Override
    public ImmutableSet<ICraftingLink> getRequestedJobs() {
        return this.crafting.jobs();
    }

    public void jobStateChange(ICraftingLink link) {
        this.crafting.changed(link);
        this.getHost().markForSave();
    }

    /**
     * An inactive node accepts nothing. Otherwise items for a job's slot go into the buffer when
     * they equal the configured key or, with the fuzzy card, fuzzy-match it; buffer.accept is
     * bounded by desired(). Whatever is left over goes to network storage, and a simulated insert
     * doesn't mark a save.
     */
    public long insertCraftedItems(ICraftingLink link, AEKey what, long amount, Actionable mode) {
        if (!this.getMainNode().isActive()) {
            return 0L;
        } else {
            int slot = this.crafting.slot(link);
            long inserted = 0L;
            if (slot >= 0 && what instanceof AEItemKey && this.key(slot) != null) {
                AEItemKey itemKey = (AEItemKey) what;
                boolean match = itemKey.equals(this.key(slot));
                if (this.isUpgradedWith(AEItems.FUZZY_CARD)) {
                    match = match || this.key(slot).fuzzyEquals(itemKey,
                            this.getConfigManager().getSetting(Settings.FUZZY_MODE));
                }

                if (match) {
                    inserted = this.buffer.accept(slot, this.key(slot), itemKey, this.desired(slot), amount, mode);
                }
            }

            if (inserted < amount) {
                inserted += this.getMainNode().getGrid().getStorageService().getInventory()
                        .insert(what, amount - inserted, mode, this.source);
            }

            if (mode == Actionable.MODULATE && inserted > 0L) {
                this.getHost().markForSave();
            }

            return inserted;
        }
    }

    @Override
    public void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        // The flag is cleared in finally, so a failed load doesn't leave configuration changes
        // silenced.
        this.loading = true;

        try {
            super.readFromNBT(tag, registries);
            this.config.readFromChildTag(tag, "config", registries);
            this.buffer.read(tag, registries);
            this.crafting.read(tag, registries);
            this.readOptions(tag);
            this.actorData = tag.getCompound("actor").copy();
            this.cursor = tag.contains("cursor") ? tag.getInt("cursor") : -1;
            // A stored cursor outside -1..62 aborts the load by throwing.
            if (this.cursor < -1 || this.cursor >= 63) {
                throw new IllegalArgumentException("模拟面板游标越界");
            }

            // A missing nextAction reads as 0, so a loaded part is due on its first tick.
            this.nextAction = tag.getLong("nextAction");
            this.faulted = tag.getBoolean("faulted");
        } finally {
            this.loading = false;
        }

    }

    @Override
    public void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeToNBT(tag, registries);
        this.config.writeToChildTag(tag, "config", registries);
        this.buffer.write(tag, registries);
        this.crafting.write(tag, registries);
        this.writeOptions(tag);
        // Saves the live actor when one exists; otherwise it saves the data kept from the last
        // unload or load.
        tag.put("actor", this.actor == null ? this.actorData.copy() : this.actor.save());
        tag.putInt("cursor", this.cursor);
        tag.putLong("nextAction", this.nextAction);
        tag.putBoolean("faulted", this.faulted);
    }

    private void writeOptions(CompoundTag tag) {
        tag.putUUID("identity", this.identity);
        tag.putString("clickFace", this.clickFace.name());
        tag.putString("click", this.click.name());
        tag.putString("target", this.target.name());
        tag.putString("selection", this.selection.name());
        tag.putString("cooldown", this.cooldown.name());
        tag.putString("leftPress", this.leftPress.name());
        tag.putString("rightPress", this.rightPress.name());
        tag.putString("leftHold", this.leftHold.name());
        tag.putString("rightHold", this.rightHold.name());
        tag.putBoolean("sneaking", this.sneaking);
    }

    /**
     * Keys missing from the tag leave the current values unchanged, while an unknown enum name
     * makes valueOf throw. A missing sneaking entry reads as false.
     */
    private void readOptions(CompoundTag tag) {
        if (tag.hasUUID("identity")) {
            this.identity = tag.getUUID("identity");
        }

        if (tag.contains("clickFace")) {
            this.clickFace = SimulationSettings.ClickFace.valueOf(tag.getString("clickFace"));
        }

        if (tag.contains("click")) {
            this.click = SimulationSettings.Click.valueOf(tag.getString("click"));
        }

        if (tag.contains("target")) {
            this.target = SimulationSettings.Target.valueOf(tag.getString("target"));
        }

        if (tag.contains("selection")) {
            this.selection = SimulationSettings.Selection.valueOf(tag.getString("selection"));
        }

        if (tag.contains("cooldown")) {
            this.cooldown = SimulationSettings.Cooldown.valueOf(tag.getString("cooldown"));
        }

        if (tag.contains("leftPress")) {
            this.leftPress = SimulationSettings.Press.valueOf(tag.getString("leftPress"));
        }

        if (tag.contains("rightPress")) {
            this.rightPress = SimulationSettings.Press.valueOf(tag.getString("rightPress"));
        }

        if (tag.contains("leftHold")) {
            this.leftHold = SimulationSettings.Hold.valueOf(tag.getString("leftHold"));
        }

        if (tag.contains("rightHold")) {
            this.rightHold = SimulationSettings.Hold.valueOf(tag.getString("rightHold"));
        }

        this.sneaking = tag.getBoolean("sneaking");
    }

    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder) {
        super.exportSettings(mode, builder);
        // Only dismantling carries the options, identity and actor data on the item's custom data;
        // importSettings reads them back.
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            CompoundTag data = new CompoundTag();
            this.writeOptions(data);
            data.put("actor", this.actor == null ? this.actorData.copy() : this.actor.save());
            builder.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }

    }

    @Override
    public void importSettings(SettingsFrom mode, DataComponentMap data, Player player) {
        super.importSettings(mode, data, player);
        if (mode == SettingsFrom.DISMANTLE_ITEM && data.has(DataComponents.CUSTOM_DATA)) {
            CompoundTag tag = data.get(DataComponents.CUSTOM_DATA).copyTag();
            this.readOptions(tag);
            this.actorData = tag.getCompound("actor").copy();
        }

    }

    @Override
    public void addAdditionalDrops(List<ItemStack> drops, boolean wrenched) {
        super.addAdditionalDrops(drops, wrenched);
        // Buffered items drop with the part along with the base drops.
        this.buffer.addDrops(drops);
    }

    @Override
    public void clearContent() {
        // Clears the buffer without returning its items to the network.
        super.clearContent();
        this.buffer.clear();
        this.crafting.cancelAll();
        this.cancelAction();
    }

    @Override
    public void removeFromWorld() {
        // Keeps the actor's state in actorData and drops the actor, so a later execute rebuilds it
        // from the saved data.
        this.cancelAction();
        this.crafting.cancelCalculations();
        if (this.actor != null) {
            this.actorData = this.actor.save();
            this.actor = null;
        }

        super.removeFromWorld();
    }

    public float getCableConnectionLength(AECableType cable) {
        return 1.0F;
    }

    public void getBoxes(IPartCollisionHelper helper) {
        // A thin plate on the outer pixel of the face, plus a 6×6 stub that joins it to the cable.
        helper.addBox(0.0, 0.0, 15.0, 16.0, 16.0, 16.0);
        helper.addBox(5.0, 5.0, 14.0, 11.0, 11.0, 15.0);
    }

    @PartModels
    public static List<IPartModel> getModels() {
        return MODELS.getModels();
    }

    public IPartModel getStaticModels() {
        return MODELS.getModel(this.isPowered(), this.isActive());
    }
}

/*
 * Multi-key level emitter part. The config inventory holds the keys, and a parallel thresholds
 * array holds each slot's minimum. Every grid tick it compares the storage service's cached
 * inventory with all configured slots. When the outcome changes, it flips emitting and asks the
 * host to resync and notify its neighbours; isProvidingWeakPower just reads that flag. Key or
 * threshold edits only mark the host for saving, and the next tick applies them. Keys, non-zero
 * thresholds and the last signal are kept in NBT. Using the part on the server opens its menu
 * through the injected opener.
 */
package git.chexson.chexsonsaeutils.parts.automation;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.api.parts.IPartCollisionHelper;
import appeng.api.parts.IPartItem;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.helpers.IConfigInvHost;
import appeng.parts.AEBasePart;
import appeng.util.ConfigInventory;

import git.chexson.chexsonsaeutils.parts.automation.model.MultiLevelEmitterDefinition;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A level emitter watching up to {@link MultiLevelEmitterDefinition#SLOT_CAPACITY} keys at once. Each config slot holds
 * a key and its threshold; the part emits a full redstone signal while the network holds at least the threshold of
 * every configured key, and none while any falls short or no key is configured.
 */
public final class MultiLevelEmitterRuntimePart extends AEBasePart implements IConfigInvHost, IGridTickable {
    private final MultiLevelEmitterMenuOpener menuOpener;
    /**
     * The change listener makes every key edit mark the host for saving.
     */
    private final ConfigInventory config = ConfigInventory.configTypes(MultiLevelEmitterDefinition.SLOT_CAPACITY)
            .changeListener(this::configurationChanged).build();
    /**
     * Indexed like the config slots. A threshold on an empty slot is kept but ignored by
     * thresholdsMet.
     */
    private final long[] thresholds = new long[MultiLevelEmitterDefinition.SLOT_CAPACITY];
    /**
     * Only tickingRequest changes this flag, so neighbours are notified only when the signal
     * actually flips.
     */
    private boolean emitting;

    public MultiLevelEmitterRuntimePart(IPartItem<?> item, MultiLevelEmitterMenuOpener opener) {
        super(item);
        this.menuOpener = opener;
        // Registers the part as a tickable grid service so the grid calls tickingRequest.
        this.getMainNode().addService(IGridTickable.class, this);
    }

    @Override
    public ConfigInventory getConfig() {
        return this.config;
    }

    public long getThreshold(int slot) {
        return this.thresholds[slot];
    }

    /** Sets the threshold of a slot; a negative one is refused. */
    public void setThreshold(int slot, long threshold) {
        // Zero is accepted: a configured key with threshold 0 always counts as met, because an
        // absent key reads as 0 and 0 < 0 is false.
        if (threshold < 0) {
            throw new IllegalArgumentException("阈值不能为负: " + threshold);
        }
        this.thresholds[slot] = threshold;
        this.configurationChanged();
    }

    private void configurationChanged() {
        // With no host there is nothing to mark.
        if (this.getHost() != null) {
            this.getHost().markForSave();
        }
    }

    @Override
    public boolean onUseWithoutItem(Player player, Vec3 pos) {
        if (player instanceof ServerPlayer serverPlayer) {
            this.menuOpener.openMenu(serverPlayer, this);
        }
        // Returns true on both sides so the click is consumed, but the menu opens only for a
        // server player.
        return true;
    }

    @Override
    public TickingRequest getTickingRequest(IGridNode node) {
        // Minimum and maximum interval of 1, not sleeping: the check runs every game tick.
        return new TickingRequest(1, 1, false);
    }

    /** Compares the network's amounts with the thresholds each tick and follows them with the signal. */
    @Override
    public TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall) {
        IGrid grid = node.getGrid();
        // An inactive node or a missing grid counts as unmet, so the signal drops when the node
        // loses power or its channel.
        boolean met = this.getMainNode().isActive() && grid != null && this.thresholdsMet(grid.getStorageService().getCachedInventory());
        if (met != this.emitting) {
            this.emitting = met;
            // markForUpdate resyncs the part's state, and notifyNeighbors makes adjacent blocks
            // re-read the redstone level.
            this.getHost().markForUpdate();
            this.getHost().notifyNeighbors();
        }
        return TickRateModulation.SAME;
    }

    private boolean thresholdsMet(KeyCounter stored) {
        // any records whether some slot is configured, so an all-empty config returns false rather
        // than true.
        boolean any = false;
        for (int slot = 0; slot < this.config.size(); slot++) {
            AEKey key = this.config.getKey(slot);
            if (key != null) {
                any = true;
                // For example, with threshold 64 and 63 stored, the check fails here and the loop
                // ends at the first shortfall.
                if (stored.get(key) < this.thresholds[slot]) {
                    return false;
                }
            }
        }
        return any;
    }

    @Override
    public int isProvidingWeakPower() {
        return this.emitting ? 15 : 0;
    }

    @Override
    public void readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        super.readFromNBT(tag, registries);
        this.config.readFromChildTag(tag, "config", registries);
        // Thresholds are stored under the slot index as a string; absent slots read as 0.
        CompoundTag saved = tag.getCompound("thresholds");
        for (int slot = 0; slot < this.thresholds.length; slot++) {
            // getLong returns 0 for a missing key, which restores the zeros that writeToNBT
            // skipped.
            this.thresholds[slot] = saved.getLong(Integer.toString(slot));
        }
        // Restores the last signal so redstone is correct before the first tick runs.
        this.emitting = tag.getBoolean("emitting");
    }

    @Override
    public void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        super.writeToNBT(tag, registries);
        this.config.writeToChildTag(tag, "config", registries);
        CompoundTag saved = new CompoundTag();
        for (int slot = 0; slot < this.thresholds.length; slot++) {
            // Zero thresholds are left out; reading defaults them back to 0, so a save and load
            // cycle loses nothing.
            if (this.thresholds[slot] != 0L) {
                saved.putLong(Integer.toString(slot), this.thresholds[slot]);
            }
        }
        tag.put("thresholds", saved);
        tag.putBoolean("emitting", this.emitting);
    }

    public void getBoxes(IPartCollisionHelper helper) {
        // A 2×2-pixel stalk, 5 pixels deep, centred on the face in part coordinates.
        helper.addBox(7.0, 7.0, 11.0, 9.0, 9.0, 16.0);
    }
}

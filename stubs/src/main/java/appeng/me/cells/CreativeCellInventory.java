// Stand-in for AE2's appeng.me.cells.CreativeCellInventory: endless supply of the configured keys, and a sink for them.
// It carries what this mod's CreativeCellSupplyMixin adds: its configured keys are unbounded supply.
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;

import git.chexson.chexsonsaeutils.api.storage.UnboundedStorageSupply;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class CreativeCellInventory implements StorageCell, UnboundedStorageSupply {
    private final Set<AEKey> configured;

    public CreativeCellInventory(Set<AEKey> configured) {
        this.configured = new LinkedHashSet<>(configured);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return configured.contains(what) ? amount : 0;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return configured.contains(what) ? amount : 0;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (AEKey key : configured) out.add(key, Integer.MAX_VALUE);
    }

    @Override
    public Set<AEKey> unboundedSupplyKeys() {
        return Set.copyOf(configured);
    }

    @Override
    public CellState getStatus() {
        return CellState.TYPES_FULL;
    }

    @Override
    public double getIdleDrain() {
        return 0;
    }

    @Override
    public void persist() {
    }

    @Override
    public Component getDescription() {
        return Component.literal("Creative cell");
    }
}

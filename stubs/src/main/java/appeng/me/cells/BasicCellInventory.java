// Stand-in for AE2's appeng.me.cells.BasicCellInventory: AE2's ordinary storage cell, whose amounts fit in a long.
// It keeps its contents in a KeyCounter; the mod only tests for this type.
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.network.chat.Component;

public class BasicCellInventory implements StorageCell {
    private final KeyCounter stored = new KeyCounter();
    private final long capacity;

    public BasicCellInventory(long capacity) {
        this.capacity = capacity;
    }

    private long used() {
        long total = 0;
        for (var entry : stored) total += entry.getLongValue();
        return total;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // Capacity counts units of all keys together, whatever their kind; AE2's basic cells
        // instead limit by bytes, with a cost per stored type, and by a maximum number of types.
        long accepted = Math.max(0, Math.min(amount, capacity - used()));
        if (mode == Actionable.MODULATE && accepted > 0) stored.add(what, accepted);
        return accepted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long taken = Math.min(amount, stored.get(what));
        if (mode == Actionable.MODULATE && taken > 0) {
            stored.remove(what, taken);
            stored.removeZeros();
        }
        return Math.max(0, taken);
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        out.addAll(stored);
    }

    @Override
    public CellState getStatus() {
        return stored.isEmpty() ? CellState.EMPTY : used() >= capacity ? CellState.FULL : CellState.NOT_EMPTY;
    }

    @Override
    public double getIdleDrain() {
        return 1;
    }

    /**
     * Nothing is written back here; AE2's basic cell saves its contents to the cell's item stack.
     */
    @Override
    public void persist() {
    }

    @Override
    public Component getDescription() {
        return Component.literal("Basic cell");
    }
}

// Stand-in for ExtendedAE Plus's infinity cell inventory: the cell of one stack, whose contents its storage manager
// keeps under the cell's UUID, amounts within long in one table and larger ones in the other.
package com.extendedae_plus.util.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;

import com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public class InfinityCellInventory implements InfinityBigIntegerCellInventory, StorageCell {
    private static final BigInteger LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE);
    private final UUID uuid;
    private final InfinityDataStorage data;

    public InfinityCellInventory(UUID uuid, InfinityDataStorage data) {
        this.uuid = uuid;
        this.data = data;
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    private BigInteger amount(AEKey what) {
        BigInteger big = data.bigAmounts.get(what);
        return big != null ? big : BigInteger.valueOf(data.longAmounts.getLong(what));
    }

    private void set(AEKey what, BigInteger amount) {
        data.longAmounts.removeLong(what);
        data.bigAmounts.remove(what);
        if (amount.compareTo(LONG_MAX) > 0) data.bigAmounts.put(what, amount);
        else if (amount.signum() > 0) data.longAmounts.put(what, amount.longValue());
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (amount <= 0) return 0;
        if (mode == Actionable.MODULATE) set(what, amount(what).add(BigInteger.valueOf(amount)));
        return amount;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = amount(what).min(BigInteger.valueOf(Math.max(0, amount))).longValue();
        if (mode == Actionable.MODULATE && extracted > 0) set(what, amount(what).subtract(BigInteger.valueOf(extracted)));
        return extracted;
    }

    /** Amounts beyond long are listed as Long.MAX_VALUE. */
    @Override
    public void getAvailableStacks(KeyCounter out) {
        data.longAmounts.forEach(out::add);
        data.bigAmounts.keySet().forEach(key -> out.add(key, Long.MAX_VALUE));
    }

    @Override
    public CellState getStatus() {
        return data.size() == 0 ? CellState.EMPTY : CellState.NOT_EMPTY;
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
        return Component.literal("Infinity cell");
    }
}

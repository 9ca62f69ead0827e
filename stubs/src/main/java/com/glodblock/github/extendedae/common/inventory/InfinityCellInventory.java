// Stand-in for ExtendedAE's com.glodblock.github.extendedae.common.inventory.InfinityCellInventory: an infinity
// cell, endless supply of its one recorded key. It carries what this mod's InfinityCellSupplyMixin adds: that key is
// unbounded supply.
package com.glodblock.github.extendedae.common.inventory;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.CellState;
import appeng.api.storage.cells.StorageCell;

import git.chexson.chexsonsaeutils.api.storage.UnboundedStorageSupply;

import java.util.Set;

import net.minecraft.network.chat.Component;

public class InfinityCellInventory implements StorageCell, UnboundedStorageSupply {
    private final AEKey record;

    public InfinityCellInventory(AEKey record) {
        this.record = record;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return record.equals(what) ? amount : 0;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        out.add(record, Long.MAX_VALUE);
    }

    @Override
    public Set<AEKey> unboundedSupplyKeys() {
        return Set.of(record);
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
        return Component.literal("Infinity cell");
    }
}

// Stand-in for cell4's com.cell4.common.storage.AbstractInfinityStorage: an infinite storage cell, endless supply of
// the keys it holds. It carries what this mod's InfinityStorageSupplyMixin adds: every key it offers is unbounded
// supply.
package com.cell4.common.storage;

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

public abstract class AbstractInfinityStorage implements StorageCell, UnboundedStorageSupply {
    private final Set<AEKey> held;

    protected AbstractInfinityStorage(Set<AEKey> held) {
        this.held = new LinkedHashSet<>(held);
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return held.contains(what) ? amount : 0;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (AEKey key : held) out.add(key, Long.MAX_VALUE);
    }

    @Override
    public Set<AEKey> unboundedSupplyKeys() {
        return Set.copyOf(getAvailableStacks().keySet());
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
        return Component.literal("Infinity storage");
    }
}

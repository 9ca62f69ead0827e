/*
 * Reads a grid's storage with exact amounts by wrapping the AE2 long listing in a NeoEco collector
 * window. The listing and the collected wide amounts are merged, and the collected amount wins for
 * any key it holds. observesExactAmounts uses the same window to test whether every nonzero listed
 * stack of an inventory has a collected exact amount. covers marks nodes owned by NeoEco drive or
 * storage-system blocks. Every begin is followed by finish, or by abort on an exception, so the
 * collector is not left open.
 */
package git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.blocks.entity.storage.ECODriveBlockEntity;
import cn.dancingsnow.neoecoae.blocks.entity.storage.ECOStorageSystemBlockEntity;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountCollector;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountSource;

import git.chexson.chexsonsaeutils.terminal.storage.NetworkExactInventory;
import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public final class NeoEcoNetworkExactInventoryImpl implements NetworkExactInventory {
    @Override
    public Map<AEKey, StorageAmount> read(IGrid grid) {
        return readFrom(grid.getStorageService().getInventory());
    }

    public Map<AEKey, StorageAmount> readFrom(MEStorage inventory) {
        // begin must come before getAvailableStacks and finish right after it, so the wide map
        // holds what was gathered during that listing.
        ExactAmountCollector.begin();
        try {
            var narrow = inventory.getAvailableStacks();
            var wide = ExactAmountCollector.finish();
            var result = new HashMap<AEKey, StorageAmount>();
            for (var entry : narrow) {
                var exact = wide.get(entry.getKey());
                // A collected exact amount replaces the listed long, which may be clipped.
                if (exact != null) {
                    result.put(entry.getKey(), exact.infinite() ? StorageAmount.infinite()
                            : StorageAmount.finite(exact.value()));
                } else {
                    // A negative listed long means the count wrapped around, so it throws instead
                    // of recording a wrong amount.
                    if (entry.getLongValue() < 0L) {
                        throw new IllegalStateException("NeoEco 实际挂载采集发生回绕");
                    }
                    result.put(entry.getKey(), StorageAmount.finite(BigInteger.valueOf(entry.getLongValue())));
                }
            }
            // The second pass adds keys that were collected but not listed; for listed keys it
            // puts the same value again.
            wide.forEach((key, exact) -> result.put(key, exact.infinite() ? StorageAmount.infinite()
                    : StorageAmount.finite(exact.value())));
            return Map.copyOf(result);
        } catch (RuntimeException | Error failure) {
            // Abort closes the collector window before the failure is rethrown.
            ExactAmountCollector.abort();
            throw failure;
        }
    }

    @Override
    public boolean observesExactAmounts(MEStorage visible) {
        // Direct exact sources count as exact without listing or collecting.
        if (visible instanceof ExactAmountSource) return true;
        var listed = visible.getAvailableStacks();
        ExactAmountCollector.begin();
        try {
            ExactAmountCollector.observe(visible, listed);
            var collected = ExactAmountCollector.finish();
            for (var entry : listed) {
                // Zero-count stacks are ignored; any nonzero stack without a collected amount
                // means the listing is not fully exact.
                if (entry.getLongValue() != 0L && !collected.containsKey(entry.getKey())) return false;
            }
            // If nothing was collected the answer is false, so an empty inventory counts as not
            // exact.
            return !collected.isEmpty();
        } catch (RuntimeException | Error failure) {
            ExactAmountCollector.abort();
            throw failure;
        }
    }

    @Override
    public boolean covers(IGridNode node) {
        // Only the node owner's type is checked.
        return node.getOwner() instanceof ECODriveBlockEntity || node.getOwner() instanceof ECOStorageSystemBlockEntity;
    }
}

/*
 * Converts an exact cell snapshot into finite storage amounts per key and remembers the result per
 * inventory. A weak map keyed by inventory holds the last snapshot and its converted map, so an
 * entry can be dropped once its inventory is no longer referenced elsewhere. A fresh snapshot is
 * still read on every call, and only the conversion is skipped when identity and revision both
 * match.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshot;
import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshotSource;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class CellExactStorageAdapterImpl implements ExactStorageAdapter {
    private final WeakHashMap<MEStorage, Cached> cache = new WeakHashMap<>();

    @Override
    public boolean supports(MEStorage inventory) {
        return inventory instanceof ExactCellSnapshotSource;
    }

    @Override
    public Map<AEKey, StorageAmount> read(MEStorage inventory, MinecraftServer server) {
        // Callers must check supports first, because any other inventory fails this cast with a
        // ClassCastException.
        var snapshot = ((ExactCellSnapshotSource) inventory).readExactSnapshot();
        var existing = this.cache.get(inventory);
        // Reuse the converted amounts while the cell's identity and revision are unchanged.
        if (existing != null
                && existing.snapshot.identity().equals(snapshot.identity())
                && existing.snapshot.revision() == snapshot.revision()) {
            return existing.amounts;
        }
        var result = new HashMap<AEKey, StorageAmount>();
        snapshot.amounts().forEach((key, value) -> result.put(key, StorageAmount.finite(value)));
        var frozen = Map.copyOf(result);
        this.cache.put(inventory, new Cached(snapshot, frozen));
        return frozen;
    }

    private record Cached(ExactCellSnapshot snapshot, Map<AEKey, StorageAmount> amounts) {}
}

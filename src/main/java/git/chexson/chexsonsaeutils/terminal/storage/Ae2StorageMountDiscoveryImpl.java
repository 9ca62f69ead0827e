/*
 * Turns a grid node whose owner is a chest or drive host into one storage mount per usable cell
 * slot, pairing the raw cell inventory with the inventory the host exposes. Exact cells take their
 * identity from their own snapshot, while other cells get a host-and-slot identity, and the reader
 * later keys mounts by that identity so one cell reached twice is counted once.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.networking.IGridNode;

import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshotSource;

import java.util.ArrayList;
import java.util.List;

public final class Ae2StorageMountDiscoveryImpl implements StorageMountDiscovery {
    @Override
    public boolean supports(IGridNode node) {
        return node.getOwner() instanceof IChestOrDrive;
    }

    @Override
    public List<StorageMount> discover(IGridNode node) {
        var host = (IChestOrDrive) node.getOwner();
        // An offline node or unpowered host yields no mounts, so its cells add nothing to the
        // totals.
        if (!node.isOnline() || !host.isPowered()) {
            return List.of();
        }
        var result = new ArrayList<StorageMount>();
        for (int slot = 0; slot < host.getCellCount(); ++slot) {
            var original = host.getOriginalCellInventory(slot);
            var visible = host.getCellInventory(slot);
            if (original == null || visible == null) {
                continue;
            }
            // Exact cells carry their own identity; other cells are identified by where they sit.
            Object identity = original instanceof ExactCellSnapshotSource exact
                    ? exact.readExactSnapshot().identity()
                    : new SlotIdentity(host, slot);
            result.add(new StorageMount(identity, original, visible));
        }
        return List.copyOf(result);
    }

    private record SlotIdentity(IChestOrDrive host, int slot) {}
}

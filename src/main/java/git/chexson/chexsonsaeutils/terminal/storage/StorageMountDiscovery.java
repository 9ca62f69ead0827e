/*
 * Contract for recognising grid nodes that host storage and listing their mounts.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.networking.IGridNode;

import java.util.List;

public interface StorageMountDiscovery {
    boolean supports(IGridNode node);

    List<StorageMount> discover(IGridNode node);
}

/*
 * Contract for a grid-wide exact reading, plus queries for which nodes it accounts for and which
 * inventories it already observes exactly.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.util.Map;

public interface NetworkExactInventory {
    Map<AEKey, StorageAmount> read(IGrid grid);

    boolean covers(IGridNode node);

    boolean observesExactAmounts(MEStorage inventory);
}

// Stand-in for AE2's appeng.api.networking.crafting.ICraftingProvider: a node service that offers patterns.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IManagedGridNode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import java.util.List;
import java.util.Set;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();

    default int getPatternPriority() {
        return 0;
    }

    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder);

    boolean isBusy();

    /** Tells the node's grid that the provider's patterns changed. */
    static void requestUpdate(IManagedGridNode managedNode) {
        IGrid grid = managedNode.getGrid();
        if (grid != null) grid.getCraftingService().refreshNodeCraftingProvider(managedNode.getNode());
    }

    /** Keys this provider can emit (level emitters with crafting cards). */
    default Set<AEKey> getEmitableItems() {
        return Set.of();
    }
}

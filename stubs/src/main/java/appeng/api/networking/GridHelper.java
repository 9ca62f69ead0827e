// Stand-in for AE2's appeng.api.networking.GridHelper: makes managed nodes and connects nodes into one grid.
package appeng.api.networking;

import appeng.me.Grid;
import appeng.me.GridNode;
import appeng.me.ManagedGridNode;

public final class GridHelper {
    private GridHelper() {}

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
        return new ManagedGridNode(owner, listener);
    }

    /** Joins the grids of both nodes, as a cable between them would. */
    public static void createConnection(IGridNode a, IGridNode b) {
        Grid.merge((GridNode) a, (GridNode) b);
    }
}

/*
 * Menu callbacks on the server for matrix search queries and requests for visible slots.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import net.minecraft.server.level.ServerPlayer;

public interface PatternMatrixServerTarget {
    void handleMatrixSearch(String query, ServerPlayer player);

    void handleMatrixVisibleRequest(int[] slots, ServerPlayer player);
}

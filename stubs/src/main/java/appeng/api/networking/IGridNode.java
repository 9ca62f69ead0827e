// Stand-in for AE2's appeng.api.networking.IGridNode: a node of a grid, its owner and the services it offers.
package appeng.api.networking;

import org.jetbrains.annotations.Nullable;

public interface IGridNode {
    IGrid getGrid();

    Object getOwner();

    boolean isActive();

    boolean isOnline();

    boolean isPowered();

    <T> @Nullable T getService(Class<T> serviceClass);
}

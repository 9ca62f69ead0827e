// Stand-in for AE2's appeng.api.storage.ITerminalHost: a host whose menu shows a storage, by default its grid's.
package appeng.api.storage;

import appeng.api.networking.IGridNode;

import org.jetbrains.annotations.Nullable;

public interface ITerminalHost {
    @Nullable IGridNode getGridNode();

    /** The storage the menu shows; null while there is none to show. */
    default @Nullable MEStorage getInventory() {
        IGridNode node = getGridNode();
        return node != null && node.isActive() ? node.getGrid().getStorageService().getInventory() : null;
    }

    default ILinkStatus getLinkStatus() {
        IGridNode node = getGridNode();
        return node != null && node.isActive() ? ILinkStatus.ofConnected() : ILinkStatus.ofDisconnected();
    }
}

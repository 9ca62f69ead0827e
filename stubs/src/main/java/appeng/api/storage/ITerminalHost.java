// Stand-in for AE2's appeng.api.storage.ITerminalHost: a host whose menu shows a grid's storage.
package appeng.api.storage;

import appeng.api.networking.IGridNode;

import org.jetbrains.annotations.Nullable;

public interface ITerminalHost {
    @Nullable IGridNode getGridNode();

    default ILinkStatus getLinkStatus() {
        IGridNode node = getGridNode();
        return node != null && node.isActive() ? ILinkStatus.ofConnected() : ILinkStatus.ofDisconnected();
    }
}

// Stand-in for AE2's appeng.api.networking.IGridNodeListener: what a node's owner hears about its node.
package appeng.api.networking;

public interface IGridNodeListener<T> {
    default void onSaveChanges(T nodeOwner, IGridNode node) {
    }

    default void onStateChanged(T nodeOwner, IGridNode node, State state) {
    }

    default void onGridChanged(T nodeOwner, IGridNode node) {
    }

    enum State { GRID_BOOT }
}

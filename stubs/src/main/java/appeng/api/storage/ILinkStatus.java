// Stand-in for AE2's appeng.api.storage.ILinkStatus: whether a terminal reaches its grid.
package appeng.api.storage;

public interface ILinkStatus {
    boolean connected();

    static ILinkStatus ofConnected() {
        return () -> true;
    }

    static ILinkStatus ofDisconnected() {
        return () -> false;
    }
}

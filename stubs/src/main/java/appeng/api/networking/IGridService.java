// Stand-in for AE2's appeng.api.networking.IGridService: the marker of a grid-wide service.
package appeng.api.networking;

public interface IGridService {
}

// Stand-in for AE2's appeng.api.networking.IInWorldGridNodeHost: a block in the world that offers a grid node on a
// side for the blocks beside it to connect to.
package appeng.api.networking;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInWorldGridNodeHost {
    @Nullable IGridNode getGridNode(Direction dir);
}

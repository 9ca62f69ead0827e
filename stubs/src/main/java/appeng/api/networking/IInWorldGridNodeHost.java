// Stand-in for AE2's appeng.api.networking.IInWorldGridNodeHost: a block that has grid nodes on its sides.
package appeng.api.networking;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public interface IInWorldGridNodeHost {
    @Nullable IGridNode getGridNode(@Nullable Direction dir);
}

// Stand-in for AE2's appeng.api.networking.IManagedGridNode: a node a block entity or part owns and creates in world.
package appeng.api.networking;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    void create(Level level, @Nullable BlockPos pos);

    void destroy();

    @Nullable IGridNode getNode();

    @Nullable IGrid getGrid();

    boolean isReady();

    boolean isActive();

    boolean isOnline();

    boolean isPowered();
}

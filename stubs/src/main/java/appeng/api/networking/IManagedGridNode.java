// Stand-in for AE2's appeng.api.networking.IManagedGridNode: a node a block entity or part owns and creates in world,
// with its settings, the sides it is exposed on and its owning player (saved in its owner's tag).
package appeng.api.networking;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IManagedGridNode {
    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setFlags(GridFlags... flags);

    /** The name the node's data is saved under in its owner's tag. */
    IManagedGridNode setTagName(String tagName);

    IManagedGridNode setInWorldNode(boolean inWorldNode);

    IManagedGridNode setVisualRepresentation(ItemLike item);

    /** The sides of its block the node connects to neighbours on (all sides until set). */
    IManagedGridNode setExposedOnSides(Set<Direction> sides);

    boolean isExposedOnSide(Direction side);

    void setOwningPlayer(Player player);

    void saveToNBT(CompoundTag tag);

    void loadFromNBT(CompoundTag tag);

    void create(Level level, @Nullable BlockPos pos);

    void destroy();

    @Nullable IGridNode getNode();

    @Nullable IGrid getGrid();

    boolean isReady();

    boolean isActive();

    boolean isOnline();

    boolean isPowered();
}

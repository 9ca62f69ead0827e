// Stand-in for AE2's appeng.api.parts.IPartHost: a block holding parts on its sides.
package appeng.api.parts;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface IPartHost {
    @Nullable IPart getPart(@Nullable Direction side);

    @Nullable <T extends IPart> T addPart(IPartItem<T> partItem, Direction side, @Nullable Player player);

    void removePartFromSide(@Nullable Direction side);

    void markForSave();

    /** The host's look changed (a part turned on or off, say) and its clients should redraw it. */
    void markForUpdate();

    /** The host's redstone output changed and the blocks around it should learn of it. */
    void notifyNeighbors();

    /** Whether the host's block receives a redstone signal. */
    boolean hasRedstone();
}

// Stand-in for AE2's appeng.api.parts.IPart: something attached to one side of a cable bus.
package appeng.api.parts;

import appeng.api.networking.IGridNode;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public interface IPart {
    IPartItem<?> getPartItem();

    void setPartHostInfo(@Nullable Direction side, IPartHost host, BlockEntity blockEntity);

    void addToWorld();

    void removeFromWorld();

    @Nullable IGridNode getGridNode();

    /** A player used the part with an empty hand; true when the part reacted. */
    default boolean onUseWithoutItem(Player player, Vec3 pos) {
        return false;
    }

    default IPartModel getStaticModels() {
        return new IPartModel() {};
    }
}

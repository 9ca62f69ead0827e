// Stand-in for AE2's appeng.blockentity.grid.AENetworkedBlockEntity: a block entity with a grid node, created when the
// block entity gets its level; it then connects, side by side, the node it offers on each side (the main node, on the
// sides getGridConnectableSides allows; the main node when no side is named) with the node the block beside it offers
// on the touching side (found through the AE2 in-world grid node host capability, else a networked block entity's own
// getGridNode).
package appeng.blockentity.grid;

import appeng.api.AECapabilities;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.orientation.BlockOrientation;
import appeng.blockentity.AEBaseBlockEntity;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AENetworkedBlockEntity extends AEBaseBlockEntity implements IActionHost, IInWorldGridNodeHost {
    private final IManagedGridNode mainNode;

    public AENetworkedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.mainNode = createMainNode();
    }

    protected IManagedGridNode createMainNode() {
        return GridHelper.createManagedNode(this, new IGridNodeListener<AENetworkedBlockEntity>() {
            @Override
            public void onSaveChanges(AENetworkedBlockEntity owner, IGridNode node) {
                owner.saveChanges();
            }
        });
    }

    public IManagedGridNode getMainNode() {
        return mainNode;
    }

    @Override
    public @Nullable IGridNode getActionableNode() {
        return mainNode.getNode();
    }

    /** The sides the main node connects on. */
    public Set<Direction> getGridConnectableSides(BlockOrientation orientation) {
        return EnumSet.allOf(Direction.class);
    }

    @Override
    public @Nullable IGridNode getGridNode(@Nullable Direction dir) {
        return dir == null || mainNode.isExposedOnSide(dir) ? mainNode.getNode() : null;
    }

    @Override
    protected void onOrientationChanged(BlockOrientation orientation) {
        mainNode.setExposedOnSides(getGridConnectableSides(orientation));
    }

    @Override
    public void setOwner(Player player) {
        mainNode.setOwningPlayer(player);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (!level.isClientSide() && !mainNode.isReady()) {
            mainNode.setExposedOnSides(getGridConnectableSides(getOrientation()));
            mainNode.create(level, getBlockPos());
            onReady();
            for (Direction side : Direction.values()) {
                IGridNode own = getGridNode(side);
                IInWorldGridNodeHost neighbour = hostAt(level, getBlockPos().relative(side), side.getOpposite());
                IGridNode other = neighbour == null ? null : neighbour.getGridNode(side.getOpposite());
                if (own != null && other != null) GridHelper.createConnection(own, other);
            }
        }
    }

    private static @Nullable IInWorldGridNodeHost hostAt(Level level, BlockPos pos, Direction side) {
        IInWorldGridNodeHost host = AECapabilities.IN_WORLD_GRID_NODE_HOST.getCapability(level, pos, null, null, side);
        return host != null ? host : level.getBlockEntity(pos) instanceof AENetworkedBlockEntity networked ? networked : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        mainNode.saveToNBT(tag);
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        mainNode.loadFromNBT(tag);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        mainNode.destroy();
    }
}

// Stand-in for AE2's appeng.blockentity.grid.AENetworkedBlockEntity: a block entity with a grid node, created
// when the block entity gets its level and joined to the grid nodes of the networked block entities beside it; it
// hosts that node on every side.
package appeng.blockentity.grid;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.blockentity.AEBaseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

    @Override
    public @Nullable IGridNode getGridNode(@Nullable Direction dir) {
        return mainNode.getNode();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (!level.isClientSide() && !mainNode.isReady()) {
            mainNode.create(level, getBlockPos());
            for (Direction side : Direction.values()) {
                if (level.getBlockEntity(getBlockPos().relative(side)) instanceof AENetworkedBlockEntity neighbour
                        && neighbour.getMainNode().getNode() != null) {
                    GridHelper.createConnection(mainNode.getNode(), neighbour.getMainNode().getNode());
                }
            }
            onReady();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        mainNode.destroy();
    }
}

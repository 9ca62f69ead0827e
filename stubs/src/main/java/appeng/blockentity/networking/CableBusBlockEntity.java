// Stand-in for AE2's appeng.blockentity.networking.CableBusBlockEntity: a cable whose grid node joins the grid nodes
// around it, with parts on its sides; each part's node is joined to the cable's. Its parts give their redstone signals
// to the blocks they face, and they learn whether the bus receives one.
package appeng.blockentity.networking;

import appeng.api.networking.GridHelper;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CableBusBlockEntity extends AENetworkedBlockEntity implements IPartHost {
    private final Map<Direction, IPart> parts = new EnumMap<>(Direction.class);

    public CableBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public @Nullable IPart getPart(@Nullable Direction side) {
        return side == null ? null : parts.get(side);
    }

    @Override
    public <T extends IPart> @Nullable T addPart(IPartItem<T> partItem, Direction side, @Nullable Player player) {
        if (parts.containsKey(side)) return null;
        T part = partItem.createPart();
        parts.put(side, part);
        part.setPartHostInfo(side, this, this);
        part.addToWorld();
        if (getMainNode().getNode() != null && part.getGridNode() != null) {
            GridHelper.createConnection(getMainNode().getNode(), part.getGridNode());
        }
        markForSave();
        return part;
    }

    @Override
    public void removePartFromSide(@Nullable Direction side) {
        IPart part = side == null ? null : parts.remove(side);
        if (part != null) {
            part.removeFromWorld();
            markForSave();
        }
    }

    @Override
    public void markForSave() {
        setChanged();
    }

    /** The stand-in's client level mirrors no block data, so there is nothing to send. */
    @Override
    public void markForUpdate() {
    }

    @Override
    public boolean hasRedstone() {
        return getLevel() != null && getLevel().hasNeighborSignal(getBlockPos());
    }

    /** The signal the part on {@code side} gives the block on that side. */
    public int isProvidingWeakPower(Direction side) {
        IPart part = getPart(side);
        return part == null ? 0 : part.isProvidingWeakPower();
    }
}

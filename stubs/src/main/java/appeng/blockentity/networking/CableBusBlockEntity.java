// Stand-in for AE2's appeng.blockentity.networking.CableBusBlockEntity: a cable whose grid node joins the grid nodes
// around it, with parts on its sides; each part's node is joined to the cable's. Its parts give their redstone signals
// to the blocks they face, and they learn whether the bus receives one. It saves its parts with the level (each under
// its side, with its item's id) and, broken, drops their items and what they hold.
package appeng.blockentity.networking;

import appeng.api.networking.GridHelper;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.parts.IPartItem;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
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
        join(part);
        markForSave();
        return part;
    }

    private void join(IPart part) {
        part.addToWorld();
        if (getMainNode().getNode() != null && part.getGridNode() != null) {
            GridHelper.createConnection(getMainNode().getNode(), part.getGridNode());
        }
    }

    /** Parts read from the level join it with the bus. */
    @Override
    public void onReady() {
        super.onReady();
        parts.values().forEach(this::join);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        parts.forEach((side, part) -> {
            CompoundTag data = new CompoundTag();
            data.putString("id", BuiltInRegistries.ITEM.getKey(part.getPartItem().asItem()).toString());
            part.writeToNBT(data, registries);
            tag.put(side.getName(), data);
        });
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        for (Direction side : Direction.values()) {
            if (tag.contains(side.getName()) && BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                    tag.getCompound(side.getName()).getString("id"))) instanceof IPartItem<?> partItem) {
                IPart part = partItem.createPart();
                parts.put(side, part);
                part.setPartHostInfo(side, this, this);
                part.readFromNBT(tag.getCompound(side.getName()), registries);
            }
        }
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        for (IPart part : parts.values()) {
            drops.add(new ItemStack(part.getPartItem()));
            part.addAdditionalDrops(drops, false);
        }
    }

    @Override
    public void clearContent() {
        parts.values().forEach(IPart::clearContent);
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

    /** The stand-in's level asks the parts for their signals when a block reads them, so nothing waits to be told. */
    @Override
    public void notifyNeighbors() {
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

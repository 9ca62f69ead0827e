/*
 * Block entity with two grid nodes that require a channel and draw 1.0 idle power: the main node
 * connects on the front and serves as the receiver, and a second managed node on the back serves
 * as the source. It passes itself as host to a RemoteTransmitterImpl, which reaches the nodes,
 * level and label through the host methods. The source node is created in onReady and destroyed on
 * chunk unload or removal, each time after the transmitter is unloaded. Transmitter state and
 * owner are saved in NBT and also carried in the item's custom data when the block is dismantled.
 */
package git.chexson.chexsonsaeutils.blockentity.patterntransmitter;

import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.orientation.BlockOrientation;
import appeng.api.orientation.RelativeSide;
import appeng.block.AEBaseEntityBlock;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.util.SettingsFrom;

import git.chexson.chexsonsaeutils.helpers.remote.RemoteTransmitter;
import git.chexson.chexsonsaeutils.helpers.remote.RemoteTransmitterHost;
import git.chexson.chexsonsaeutils.helpers.remote.RemoteTransmitterImpl;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class PatternTransmitterBlockEntity extends AENetworkedBlockEntity implements RemoteTransmitterHost {
    private final IManagedGridNode sourceNode;
    private final RemoteTransmitter transmitter;
    /**
     * Owner UUID, set by setOwner or restored from NBT or item data. Null means unowned, and then
     * any player may configure.
     */
    private UUID owner;

    public PatternTransmitterBlockEntity(BlockPos pos, BlockState state) {
        super(((AEBaseEntityBlock<?>) state.getBlock()).getBlockEntityType(), pos, state);
        getMainNode().setFlags(GridFlags.REQUIRE_CHANNEL).setIdlePowerUsage(1.0);
        // The listener saves the block entity whenever the source node reports a change.
        sourceNode = GridHelper.createManagedNode(this, new IGridNodeListener<>() {
            @Override
            public void onSaveChanges(PatternTransmitterBlockEntity nodeOwner, IGridNode node) {
                nodeOwner.saveChanges();
            }
        })
                .setTagName("sourceNode")
                .setInWorldNode(true)
                .setVisualRepresentation(getItemFromBlockEntity())
                .setFlags(GridFlags.REQUIRE_CHANNEL)
                .setIdlePowerUsage(1.0)
                .setExposedOnSides(Set.of(getOrientation().getSide(RelativeSide.BACK)));
        // Built last so that sourceNode is already assigned when this host is handed to the
        // transmitter.
        transmitter = new RemoteTransmitterImpl(this);
    }

    public RemoteTransmitter transmitter() {
        return transmitter;
    }

    @Override
    public IManagedGridNode sourceNode() {
        return sourceNode;
    }

    @Override
    public IManagedGridNode receiverNode() {
        return getMainNode();
    }

    @Override
    public Level world() {
        return getLevel();
    }

    @Override
    public String remoteLabel() {
        // Builds a label of the form "<name> @ x, y, z / namespace:path", for example "... @ 10,
        // 64, -3 / minecraft:overworld". It needs a non-null level.
        return getName().getString() + " @ " + getBlockPos().toShortString() + " / " + getLevel().dimension().location();
    }

    @Override
    public void saveRemoteChanges() {
        saveChanges();
    }

    /**
     * The main node connects only on the front, so it never shares a side with the source node.
     */
    public Set<Direction> getGridConnectableSides(BlockOrientation orientation) {
        return Set.of(orientation.getSide(RelativeSide.FRONT));
    }

    @Override
    public IGridNode getGridNode(Direction side) {
        // Lookups on the back side resolve to the source node, and every other side goes to the
        // main node.
        return side == getOrientation().getSide(RelativeSide.BACK) ? sourceNode.getNode() : super.getGridNode(side);
    }

    @Override
    protected void onOrientationChanged(BlockOrientation orientation) {
        super.onOrientationChanged(orientation);
        // Guards calls that arrive before the constructor has assigned sourceNode.
        if (sourceNode != null) {
            sourceNode.setExposedOnSides(Set.of(orientation.getSide(RelativeSide.BACK)));
        }
    }

    @Override
    public void setOwner(Player player) {
        super.setOwner(player);
        // Both nodes are credited to the same player.
        sourceNode.setOwningPlayer(player);
        owner = player.getUUID();
        saveChanges();
    }

    public boolean canConfigure(Player player) {
        // Allowed when the block is unowned, when the caller is the owner, or when the caller has
        // permission level 2 or higher.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    @Override
    public void onReady() {
        super.onReady();
        // The source node joins the grid only once the block entity is ready, at this position.
        sourceNode.create(getLevel(), getBlockPos());
    }

    @Override
    public void onChunkUnloaded() {
        // The transmitter is released with false here, while dismantling passes true. The node is
        // destroyed after that.
        transmitter.unload(false);
        sourceNode.destroy();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        transmitter.unload(false);
        sourceNode.destroy();
        super.setRemoved();
    }

    @Override
    public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        sourceNode.saveToNBT(tag);
        var remote = new CompoundTag();
        transmitter.write(remote, registries);
        // Nested under "remote" so its keys stay apart from those written by the superclass and
        // the source node.
        tag.put("remote", remote);
        if (owner != null) {
            tag.putUUID("remoteOwner", owner);
        }
    }

    @Override
    public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        sourceNode.loadFromNBT(tag);
        transmitter.read(tag.getCompound("remote"), registries);
        // A missing key clears any existing owner.
        owner = tag.hasUUID("remoteOwner") ? tag.getUUID("remoteOwner") : null;
    }

    @Override
    public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, Player player) {
        super.exportSettings(mode, builder, player);
        // Only dismantling into an item carries the remote state. Here the owner is stored under
        // "owner" rather than "remoteOwner".
        if (mode == SettingsFrom.DISMANTLE_ITEM) {
            transmitter.unload(true);
            var tag = new CompoundTag();
            transmitter.write(tag, getLevel().registryAccess());
            if (owner != null) {
                tag.putUUID("owner", owner);
            }
            builder.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    @Override
    public void importSettings(SettingsFrom mode, DataComponentMap input, Player player) {
        super.importSettings(mode, input, player);
        if (mode == SettingsFrom.DISMANTLE_ITEM && input.has(DataComponents.CUSTOM_DATA)) {
            var tag = input.get(DataComponents.CUSTOM_DATA).copyTag();
            transmitter.read(tag, getLevel().registryAccess());
            // Keeps the current owner when the item data holds none.
            owner = tag.hasUUID("owner") ? tag.getUUID("owner") : owner;
        }
    }

    /**
     * Unloads with true and writes no data.
     */
    public void dismantle() {
        transmitter.unload(true);
    }
}

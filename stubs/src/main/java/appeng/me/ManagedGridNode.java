// Stand-in for AE2's appeng.me.ManagedGridNode: holds a node's services and exposed sides until it is created in world;
// saves its owning player under its tag name. Its idle power, flags, in-world flag and visual representation are not
// kept (the stand-in grid always has power and channels, and nothing is drawn).
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;

import appeng.api.networking.GridFlags;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ManagedGridNode implements IManagedGridNode {
    private final Object owner;
    private final IGridNodeListener<Object> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private @Nullable GridNode node;
    private String tagName = "gn";
    private Set<Direction> exposedOnSides = EnumSet.allOf(Direction.class);
    private @Nullable UUID owningPlayer;

    @SuppressWarnings("unchecked")
    public <T> ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
        this.owner = owner;
        this.listener = (IGridNodeListener<Object>) listener;
    }

    @Override
    public <T> IManagedGridNode addService(Class<T> serviceClass, T service) {
        if (node != null) node.addService(serviceClass, service);
        else services.put(serviceClass, service);
        return this;
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        return this;
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... flags) {
        return this;
    }

    @Override
    public IManagedGridNode setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean inWorldNode) {
        return this;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(ItemLike item) {
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> sides) {
        this.exposedOnSides = sides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(sides);
        return this;
    }

    @Override
    public boolean isExposedOnSide(Direction side) {
        return exposedOnSides.contains(side);
    }

    @Override
    public void setOwningPlayer(Player player) {
        owningPlayer = player.getUUID();
        if (node != null) listener.onSaveChanges(owner, node);
    }

    @Override
    public void saveToNBT(CompoundTag tag) {
        CompoundTag data = new CompoundTag();
        if (owningPlayer != null) data.putUUID("owner", owningPlayer);
        tag.put(tagName, data);
    }

    @Override
    public void loadFromNBT(CompoundTag tag) {
        CompoundTag data = tag.getCompound(tagName);
        owningPlayer = data.hasUUID("owner") ? data.getUUID("owner") : null;
    }

    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node != null) throw new IllegalStateException("Grid node already created for " + owner);
        // Each node starts in a grid of its own, and the exposed sides are stored but never used
        // to join neighbouring nodes; AE2 connects an in-world node to the adjacent nodes on its
        // exposed sides.
        node = new GridNode(owner, services, level);
        listener.onGridChanged(owner, node);
        listener.onStateChanged(owner, node, IGridNodeListener.State.GRID_BOOT);
    }

    @Override
    public void destroy() {
        if (node != null) {
            node.destroy();
            node = null;
        }
    }

    @Override
    public @Nullable GridNode getNode() {
        return node;
    }

    @Override
    public @Nullable IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Override
    public boolean isReady() {
        return node != null;
    }

    @Override
    public boolean isActive() {
        return node != null && node.isActive();
    }

    @Override
    public boolean isOnline() {
        return node != null && node.isOnline();
    }

    @Override
    public boolean isPowered() {
        return node != null && node.isPowered();
    }
}

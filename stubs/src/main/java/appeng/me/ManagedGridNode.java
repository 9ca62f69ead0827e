// Stand-in for AE2's appeng.me.ManagedGridNode: holds a node's settings until it is created in world.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ManagedGridNode implements IManagedGridNode {
    private final Object owner;
    private final IGridNodeListener<Object> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private double idlePowerUsage;
    private @Nullable GridNode node;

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
        this.idlePowerUsage = usagePerTick;
        return this;
    }

    public double getIdlePowerUsage() {
        return idlePowerUsage;
    }

    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node != null) throw new IllegalStateException("Grid node already created for " + owner);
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

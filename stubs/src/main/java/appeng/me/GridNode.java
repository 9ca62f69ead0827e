// Stand-in for AE2's appeng.me.GridNode: a node in one grid, with its owner and services.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GridNode implements IGridNode {
    private final Object owner;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private Grid grid;
    private boolean destroyed;

    public GridNode(Object owner, Map<Class<?>, Object> services) {
        this.owner = owner;
        this.services.putAll(services);
        this.grid = new Grid();
        grid.add(this);
    }

    @Override
    public Grid getGrid() {
        return grid;
    }

    void setGrid(Grid grid) {
        this.grid = grid;
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    /** The stand-in grid always has power and channels, so a live node is active. */
    @Override
    public boolean isActive() {
        return !destroyed;
    }

    @Override
    public boolean isOnline() {
        return !destroyed;
    }

    @Override
    public boolean isPowered() {
        return !destroyed && grid.getEnergyService().isNetworkPowered();
    }

    @Override
    public <T> @Nullable T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
    }

    <T> void addService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    void destroy() {
        destroyed = true;
        grid.remove(this);
    }

    @Override
    public String toString() {
        return "GridNode{" + owner + "}";
    }
}

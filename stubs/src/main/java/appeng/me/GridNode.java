// Stand-in for AE2's appeng.me.GridNode: a node in one grid, with its owner and services; a node offering
// IGridTickable is called at the rate it asks for, which each call's answer moves between its fastest and slowest.
package appeng.me;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class GridNode implements IGridNode {
    private final Object owner;
    private final @Nullable Level level;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private Grid grid;
    private boolean destroyed;
    private @Nullable TickingRequest tickingRequest;
    private int tickRate;
    private int ticksSinceCall;
    private boolean sleeping;

    public GridNode(Object owner, Map<Class<?>, Object> services, @Nullable Level level) {
        this.owner = owner;
        this.level = level;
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

    void tick(MinecraftServer server) {
        IGridTickable tickable = getService(IGridTickable.class);
        if (tickable == null || destroyed || level == null || level.getServer() != server) return;
        if (tickingRequest == null) {
            tickingRequest = tickable.getTickingRequest(this);
            tickRate = tickingRequest.minTickRate();
            sleeping = tickingRequest.isSleeping();
        }
        // Once a node sleeps it stays asleep, since nothing here wakes it; AE2 lets a device be
        // woken or alerted through the grid's tick manager.
        if (sleeping || ++ticksSinceCall < tickRate) return;
        TickRateModulation modulation = tickable.tickingRequest(this, ticksSinceCall);
        ticksSinceCall = 0;
        int min = tickingRequest.minTickRate();
        int max = tickingRequest.maxTickRate();
        switch (modulation) {
            case IDLE -> tickRate = max;
            case SLOWER -> tickRate = Math.min(max, tickRate + 1);
            case SAME -> {
            }
            case FASTER -> tickRate = Math.max(min, tickRate - 1);
            case URGENT -> tickRate = min;
            case SLEEP -> sleeping = true;
        }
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

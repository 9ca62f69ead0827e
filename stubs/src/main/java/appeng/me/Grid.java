// Stand-in for AE2's appeng.me.Grid: the nodes of one network and its services (storage over the nodes' mounted
// storages, crafting over the patterns of their providers, energy that always suffices); it ticks its tickable nodes.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridService;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.events.GridEvent;
import appeng.api.networking.storage.IStorageService;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import appeng.me.service.StorageService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Grid implements IGrid {
    /** Service factories, by the interface they serve. */
    private static final Map<Class<? extends IGridService>, Function<Grid, ? extends IGridService>> SERVICE_TYPES = new LinkedHashMap<>();

    static {
        // Only storage, energy and crafting services exist, so asking for any other service
        // (pathing or ticking, say) throws in getService; AE2's grid provides those services as
        // well.
        registerService(IStorageService.class, StorageService::new);
        registerService(IEnergyService.class, grid -> new EnergyService());
        registerService(ICraftingService.class, CraftingService::create);
    }

    private final List<GridNode> nodes = new ArrayList<>();
    private final Map<Class<? extends IGridService>, IGridService> services = new LinkedHashMap<>();

    public Grid() {
        SERVICE_TYPES.forEach((type, factory) -> services.put(type, factory.apply(this)));
        appeng.hooks.ticking.TickHandler.addNetwork(this);
    }

    /** After a tick of the server, the nodes in that server's levels tick. */
    public void onServerEndTick(net.minecraft.server.MinecraftServer server) {
        for (GridNode node : List.copyOf(nodes)) node.tick(server);
    }

    public static synchronized <T extends IGridService> void registerService(Class<T> type, Function<Grid, ? extends T> factory) {
        SERVICE_TYPES.put(type, factory);
    }

    void add(GridNode node) {
        nodes.add(node);
    }

    void remove(GridNode node) {
        nodes.remove(node);
    }

    public static void merge(GridNode a, GridNode b) {
        Grid target = a.getGrid();
        Grid source = b.getGrid();
        if (target == source) return;
        for (GridNode node : List.copyOf(source.nodes)) {
            source.nodes.remove(node);
            target.nodes.add(node);
            node.setGrid(target);
        }
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return List.copyOf(nodes);
    }

    @Override
    public <C extends IGridService> C getService(Class<C> serviceClass) {
        IGridService service = services.get(serviceClass);
        if (service == null) throw new IllegalArgumentException("No grid service " + serviceClass.getName());
        return serviceClass.cast(service);
    }

    @Override
    public <T extends GridEvent> T postEvent(T event) {
        // The event reaches no handler and comes back unchanged; AE2's grid passes each posted
        // event to the handlers registered for its type.
        return event;
    }

    @Override
    public <T> Set<T> getMachines(Class<T> machineClass) {
        Set<T> machines = new LinkedHashSet<>();
        for (GridNode node : nodes) if (machineClass.isInstance(node.getOwner())) machines.add(machineClass.cast(node.getOwner()));
        return machines;
    }

    @Override
    public IGridNode getPivot() {
        return nodes.isEmpty() ? null : nodes.getFirst();
    }
}

// Stand-in for AE2's appeng.api.networking.IGrid: the nodes of one network and its services.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.events.GridEvent;
import appeng.api.networking.storage.IStorageService;

import java.util.Set;

public interface IGrid {
    Iterable<IGridNode> getNodes();

    <C extends IGridService> C getService(Class<C> serviceClass);

    IGridNode getPivot();

    <T extends GridEvent> T postEvent(T event);

    <T> Set<T> getMachines(Class<T> machineClass);

    default IStorageService getStorageService() {
        return getService(IStorageService.class);
    }

    default ICraftingService getCraftingService() {
        return getService(ICraftingService.class);
    }

    default IEnergyService getEnergyService() {
        return getService(IEnergyService.class);
    }
}

// Stand-in for AE2's appeng.api.networking.IGrid: the nodes of one network and its services.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    Iterable<IGridNode> getNodes();

    <C extends IGridService> C getService(Class<C> serviceClass);

    IGridNode getPivot();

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

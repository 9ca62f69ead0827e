// Stand-in for AE2's appeng.api.networking.energy.IEnergyService: the grid's energy; the stand-in always suffices.
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridService;

public interface IEnergyService extends IGridService {
    double extractAEPower(double amount, Actionable mode, appeng.api.config.PowerMultiplier multiplier);

    boolean isNetworkPowered();
}

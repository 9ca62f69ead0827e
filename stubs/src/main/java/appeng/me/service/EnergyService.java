// Stand-in for AE2's appeng.me.service.EnergyService: the stand-in grid's energy always suffices.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IEnergyService;

public class EnergyService implements IEnergyService {
    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        return amount;
    }

    @Override
    public boolean isNetworkPowered() {
        return true;
    }
}

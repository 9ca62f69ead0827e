// Stand-in for AE2's appeng.api.networking.energy.IAEPowerStorage: something that stores AE energy for a grid (the
// stand-in grid's energy always suffices, so nothing draws on it; see ControllerSelfPoweredMixin).
package appeng.api.networking.energy;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IAEPowerStorage {
    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);

    double getAEMaxPower();

    double getAECurrentPower();
}

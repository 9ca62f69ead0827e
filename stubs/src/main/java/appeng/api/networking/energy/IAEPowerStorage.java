// Stand-in for AE2's appeng.api.networking.energy.IAEPowerStorage: something that stores AE energy for a grid.
package appeng.api.networking.energy;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

public interface IAEPowerStorage {
    double injectAEPower(double amount, Actionable mode);

    double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier);

    double getAEMaxPower();

    double getAECurrentPower();

    boolean isAEPublicPowerStorage();

    AccessRestriction getPowerFlow();
}

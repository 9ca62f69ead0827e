/*
 * Contract for a host that simulates a player. It joins AE2's upgrade, configurable-setting,
 * config-inventory and sub-menu host interfaces, and adds read access to its simulation settings,
 * per-slot buffered amounts, an identity UUID and a status text.
 */
package git.chexson.chexsonsaeutils.parts.playersimulation;

import appeng.api.storage.ISubMenuHost;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.util.IConfigurableObject;
import appeng.helpers.IConfigInvHost;

import java.util.UUID;

public interface PlayerSimulation extends IUpgradeableObject, IConfigurableObject, IConfigInvHost, ISubMenuHost {
    int availableSlots();

    SimulationSettings.Click click();

    SimulationSettings.Target target();

    SimulationSettings.ClickFace clickFace();

    SimulationSettings.Selection selection();

    SimulationSettings.Cooldown cooldown();

    SimulationSettings.Press press();

    SimulationSettings.Hold hold();

    boolean sneaking();

    UUID identity();

    String status();

    int bufferedAmount(int slot);

    /**
     * Takes the setting by name as a string; each implementation decides which names it accepts.
     */
    void cycle(String setting);

    void returnBuffers();
}

// Stand-in for AE2's appeng.helpers.IConfigInvHost: a host with a config inventory.
package appeng.helpers;

import appeng.util.ConfigInventory;

public interface IConfigInvHost {
    ConfigInventory getConfig();
}

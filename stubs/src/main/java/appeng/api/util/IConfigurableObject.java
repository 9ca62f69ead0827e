// Stand-in for AE2's appeng.api.util.IConfigurableObject: something with settings.
package appeng.api.util;

public interface IConfigurableObject {
    IConfigManager getConfigManager();
}

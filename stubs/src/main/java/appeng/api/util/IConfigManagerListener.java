// Stand-in for AE2's appeng.api.util.IConfigManagerListener: hears of a setting that changed value.
package appeng.api.util;

import appeng.api.config.Setting;

@FunctionalInterface
public interface IConfigManagerListener {
    void onSettingChanged(IConfigManager manager, Setting<?> setting);
}

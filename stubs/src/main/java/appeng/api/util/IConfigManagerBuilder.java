// Stand-in for AE2's appeng.api.util.IConfigManagerBuilder: registers a machine's settings with their defaults.
package appeng.api.util;

import appeng.api.config.Setting;

public interface IConfigManagerBuilder {
    <T extends Enum<T>> IConfigManagerBuilder registerSetting(Setting<T> setting, T defaultValue);

    IConfigManager build();
}

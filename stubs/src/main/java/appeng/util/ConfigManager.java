// Stand-in for AE2's appeng.util.ConfigManager: settings in registration order with their values; a change of value
// is told to the listener, and the values are saved by setting name.
package appeng.util;

import appeng.api.config.Setting;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigManagerBuilder;
import appeng.api.util.IConfigManagerListener;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public final class ConfigManager implements IConfigManager {
    private final Map<Setting<?>, Enum<?>> settings = new LinkedHashMap<>();
    private final IConfigManagerListener listener;

    private ConfigManager(IConfigManagerListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T getSetting(Setting<T> setting) {
        Enum<?> value = settings.get(setting);
        if (value == null) throw new IllegalArgumentException("Setting " + setting + " is not registered");
        return (T) value;
    }

    @Override
    public <T extends Enum<T>> void putSetting(Setting<T> setting, T newValue) {
        if (!settings.containsKey(setting)) throw new IllegalArgumentException("Setting " + setting + " is not registered");
        if (settings.put(setting, newValue) != newValue) listener.onSettingChanged(this, setting);
    }

    @Override
    public void writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        settings.forEach((setting, value) -> tag.putString(setting.getName(), value.name()));
    }

    @Override
    public boolean readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        boolean read = false;
        for (Setting<?> setting : settings.keySet()) {
            if (tag.contains(setting.getName())) {
                settings.put(setting, setting.getValue(tag.getString(setting.getName())));
                read = true;
            }
        }
        return read;
    }

    public static final class Builder implements IConfigManagerBuilder {
        private final ConfigManager manager;

        public Builder(IConfigManagerListener listener) {
            this.manager = new ConfigManager(listener);
        }

        @Override
        public <T extends Enum<T>> IConfigManagerBuilder registerSetting(Setting<T> setting, T defaultValue) {
            manager.settings.put(setting, defaultValue);
            return this;
        }

        @Override
        public IConfigManager build() {
            return manager;
        }
    }
}

// Stand-in for AE2's appeng.api.util.IConfigManager: a machine's settings and their current values, saved with it.
package appeng.api.util;

import appeng.api.config.Setting;
import appeng.util.ConfigManager;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface IConfigManager {
    <T extends Enum<T>> T getSetting(Setting<T> setting);

    <T extends Enum<T>> void putSetting(Setting<T> setting, T newValue);

    void writeToNBT(CompoundTag tag, HolderLookup.Provider registries);

    /** Reads the values saved by writeToNBT; true when any was there. */
    boolean readFromNBT(CompoundTag tag, HolderLookup.Provider registries);

    /** A builder whose manager calls the listener with each setting that changes value. */
    static IConfigManagerBuilder builder(IConfigManagerListener listener) {
        return new ConfigManager.Builder(listener);
    }
}

// Stand-in for AE2's appeng.api.config.Settings: the settings this mod's machines register.
package appeng.api.config;

public final class Settings {
    public static final Setting<RedstoneMode> REDSTONE_CONTROLLED = new Setting<>("redstone_controlled", RedstoneMode.class);
    public static final Setting<FuzzyMode> FUZZY_MODE = new Setting<>("fuzzy_mode", FuzzyMode.class);

    private Settings() {}
}

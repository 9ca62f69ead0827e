// Stand-in for AE2's appeng.core.AEConfig: AE2's client options the mod reads, at their defaults.
package appeng.core;

public final class AEConfig {
    private static final AEConfig INSTANCE = new AEConfig();
    private boolean useLargeFonts;

    public static AEConfig instance() {
        return INSTANCE;
    }

    public boolean isUseLargeFonts() {
        return useLargeFonts;
    }
}

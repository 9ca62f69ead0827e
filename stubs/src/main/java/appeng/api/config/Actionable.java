// Stand-in for AE2's appeng.api.config.Actionable: whether an operation really happens.
package appeng.api.config;

public enum Actionable {
    MODULATE, SIMULATE;

    public boolean isSimulate() {
        return this == SIMULATE;
    }

    public static Actionable ofSimulate(boolean simulate) {
        return simulate ? SIMULATE : MODULATE;
    }
}

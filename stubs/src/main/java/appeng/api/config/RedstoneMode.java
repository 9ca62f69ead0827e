// Stand-in for AE2's appeng.api.config.RedstoneMode: when a redstone-controlled machine may run.
package appeng.api.config;

public enum RedstoneMode {
    IGNORE, LOW_SIGNAL, HIGH_SIGNAL, SIGNAL_PULSE
}

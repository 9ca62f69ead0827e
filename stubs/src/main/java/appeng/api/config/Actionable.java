// Stand-in for AE2's appeng.api.config.Actionable: whether an operation really happens.
package appeng.api.config;

public enum Actionable {
    MODULATE, SIMULATE;
}

// Stand-in for AE2's appeng.api.config.CpuSelectionMode: which requests a CPU accepts.
package appeng.api.config;

public enum CpuSelectionMode {
    ANY
}

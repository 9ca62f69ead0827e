// Stand-in for AE2's appeng.api.config.FuzzyMode: how closely damaged items must match.
package appeng.api.config;

public enum FuzzyMode {
    IGNORE_ALL
}

// Stand-in for AE2's appeng.api.config.SortOrder: what a terminal's list is sorted by.
package appeng.api.config;

public enum SortOrder {
    NAME, AMOUNT, MOD
}

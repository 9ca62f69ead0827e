// Stand-in for AE2's appeng.api.config.SortDir: the direction a terminal's list is sorted in.
package appeng.api.config;

public enum SortDir {
    ASCENDING, DESCENDING
}

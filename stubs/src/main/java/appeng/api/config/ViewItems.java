// Stand-in for AE2's appeng.api.config.ViewItems: which entries a terminal's list shows.
package appeng.api.config;

public enum ViewItems {
    ALL, STORED, CRAFTABLE
}

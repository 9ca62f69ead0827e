// Stand-in for AE2's appeng.util.SettingsFrom: where exported settings go: here only the item of a
// dismantled machine (nothing uses AE2's memory card).
package appeng.util;

public enum SettingsFrom {
    DISMANTLE_ITEM
}

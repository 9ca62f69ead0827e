// Stand-in for AE2's appeng.util.SettingsFrom: where exported settings go: a memory card, or the item of a
// dismantled machine.
package appeng.util;

public enum SettingsFrom {
    MEMORY_CARD, DISMANTLE_ITEM
}

// Stand-in for AE2's appeng.util.SettingsFrom: where settings exported from a block go (a memory card, or the item
// a wrench dismantles the block into).
package appeng.util;

public enum SettingsFrom {
    MEMORY_CARD, DISMANTLE_ITEM
}

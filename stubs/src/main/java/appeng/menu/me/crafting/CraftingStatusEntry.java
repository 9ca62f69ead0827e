// Stand-in for AE2's appeng.menu.me.crafting.CraftingStatusEntry: one row of a crafting CPU's status list. The
// stand-in CPU menu sends no status, so no row is made here; the class is what this mod's CraftingStatusEntryMixin
// extends.
package appeng.menu.me.crafting;

public class CraftingStatusEntry {
}

// Stand-in for AE2's appeng.helpers.InventoryAction: what a click in a terminal or a slot does.
package appeng.helpers;

public enum InventoryAction {
    PICKUP_OR_SET_DOWN, SPLIT_OR_PLACE_SINGLE, PLACE_SINGLE, AUTO_CRAFT
}

// Stand-in for AE2's appeng.helpers.InventoryAction: what a click in a terminal does.
package appeng.helpers;

public enum InventoryAction {
    PICKUP_OR_SET_DOWN, SPLIT_OR_PLACE_SINGLE, SHIFT_CLICK, PICKUP_SINGLE, CREATIVE_DUPLICATE, AUTO_CRAFT
}

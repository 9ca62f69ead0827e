// Stand-in for AE2's appeng.helpers.InventoryAction: what a click in a terminal or a slot does.
package appeng.helpers;

public enum InventoryAction {
    PICKUP_OR_SET_DOWN, SPLIT_OR_PLACE_SINGLE, AUTO_CRAFT, SHIFT_CLICK, PICKUP_SINGLE, CREATIVE_DUPLICATE, PLACE_SINGLE,
    MOVE_REGION
}

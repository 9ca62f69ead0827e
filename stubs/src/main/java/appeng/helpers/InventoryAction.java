// Stand-in for AE2's appeng.helpers.InventoryAction: what a click in a terminal does.
package appeng.helpers;

public enum InventoryAction {
    PICKUP_OR_SET_DOWN, SPLIT_OR_PLACE_SINGLE, CREATIVE_DUPLICATE, SHIFT_CLICK, MOVE_REGION, PICKUP_SINGLE,
    ROLL_UP, ROLL_DOWN, AUTO_CRAFT, PLACE_SINGLE, FILL_ITEM, EMPTY_ITEM, FILL_ENTIRE_ITEM, EMPTY_ENTIRE_ITEM
}

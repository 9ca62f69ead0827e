// Stand-in for AE2's appeng.menu.slot.InaccessibleSlot: a slot that only shows its item; players cannot take or put
// anything.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;

public class InaccessibleSlot extends AppEngSlot {
    public InaccessibleSlot(InternalInventory inventory, int invSlot) {
        super(inventory, invSlot);
    }
}

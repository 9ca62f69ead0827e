// Stand-in for AE2's appeng.menu.slot.FakeSlot: a filter slot; what is put in it is a copy, and the player keeps the
// item.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;

public class FakeSlot extends AppEngSlot {
    public FakeSlot(InternalInventory inventory, int invSlot) {
        super(inventory, invSlot);
    }
}

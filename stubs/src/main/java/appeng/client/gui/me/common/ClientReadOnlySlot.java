// Stand-in for AE2's appeng.client.gui.me.common.ClientReadOnlySlot: a slot only the client's screen has, showing
// something the player cannot take from or put into it directly.
package appeng.client.gui.me.common;

import net.minecraft.world.inventory.Slot;

public class ClientReadOnlySlot extends Slot {
    public ClientReadOnlySlot(int x, int y) {
        super(x, y);
    }
}

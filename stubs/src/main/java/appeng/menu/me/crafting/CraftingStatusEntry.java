// Stand-in for AE2's appeng.menu.me.crafting.CraftingStatusEntry: one row of a crafting CPU's status list.
package appeng.menu.me.crafting;

import appeng.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

public class CraftingStatusEntry {
    private final long serial;
    private final @Nullable AEKey what;
    private final long storedAmount;
    private final long activeAmount;
    private final long pendingAmount;

    public CraftingStatusEntry(long serial, @Nullable AEKey what, long storedAmount, long activeAmount, long pendingAmount) {
        this.serial = serial;
        this.what = what;
        this.storedAmount = storedAmount;
        this.activeAmount = activeAmount;
        this.pendingAmount = pendingAmount;
    }

    public long getSerial() {
        return serial;
    }

    public @Nullable AEKey getWhat() {
        return what;
    }

    public long getStoredAmount() {
        return storedAmount;
    }
}

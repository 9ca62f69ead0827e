// Stand-in for AE2's appeng.menu.me.common.GridInventoryEntry: one row of a terminal's client-side list.
package appeng.menu.me.common;

import appeng.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

public class GridInventoryEntry {
    private final long serial;
    private final @Nullable AEKey what;
    private final long storedAmount;
    private final long requestableAmount;
    private final boolean craftable;

    public GridInventoryEntry(long serial, @Nullable AEKey what, long storedAmount, long requestableAmount, boolean craftable) {
        this.serial = serial;
        this.what = what;
        this.storedAmount = storedAmount;
        this.requestableAmount = requestableAmount;
        this.craftable = craftable;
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

    public long getRequestableAmount() {
        return requestableAmount;
    }

    public boolean isCraftable() {
        return craftable;
    }

    public boolean isMeaningful() {
        return storedAmount > 0 || requestableAmount > 0 || craftable;
    }
}

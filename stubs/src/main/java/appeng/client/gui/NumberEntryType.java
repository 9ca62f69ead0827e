// Stand-in for AE2's appeng.client.gui.NumberEntryType: what an entered number counts: how many base amounts make one
// shown unit, and the unit's symbol (none for items).
package appeng.client.gui;

import appeng.api.stacks.AEKey;

import org.jetbrains.annotations.Nullable;

public record NumberEntryType(int amountPerUnit, @Nullable String unit) {
    public static final NumberEntryType UNITLESS = new NumberEntryType(1, null);

    public static NumberEntryType of(@Nullable AEKey key) {
        return key == null ? UNITLESS : new NumberEntryType(key.getAmountPerUnit(), key.getUnitSymbol());
    }
}

// Stand-in for AE2's appeng.menu.me.crafting.CraftingPlanSummaryEntry: one row of the craft confirm list.
package appeng.menu.me.crafting;

import appeng.api.stacks.AEKey;

import net.minecraft.network.RegistryFriendlyByteBuf;

public class CraftingPlanSummaryEntry implements Comparable<CraftingPlanSummaryEntry> {
    private final AEKey what;
    private final long missingAmount;
    private final long storedAmount;
    private final long craftAmount;

    public CraftingPlanSummaryEntry(AEKey what, long missingAmount, long storedAmount, long craftAmount) {
        this.what = what;
        this.missingAmount = missingAmount;
        this.storedAmount = storedAmount;
        this.craftAmount = craftAmount;
    }

    public AEKey getWhat() {
        return what;
    }

    public long getMissingAmount() {
        return missingAmount;
    }

    public long getStoredAmount() {
        return storedAmount;
    }

    public long getCraftAmount() {
        return craftAmount;
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        AEKey.writeKey(buffer, what);
        buffer.writeVarLong(missingAmount);
        buffer.writeVarLong(storedAmount);
        buffer.writeVarLong(craftAmount);
    }

    public static CraftingPlanSummaryEntry read(RegistryFriendlyByteBuf buffer) {
        return new CraftingPlanSummaryEntry(AEKey.readKey(buffer), buffer.readVarLong(), buffer.readVarLong(), buffer.readVarLong());
    }

    /** Missing first, then by amount to craft, then by stored amount, each largest first. */
    @Override
    public int compareTo(CraftingPlanSummaryEntry other) {
        int byMissing = Long.compare(other.missingAmount, missingAmount);
        if (byMissing != 0) return byMissing;
        int byCraft = Long.compare(other.craftAmount, craftAmount);
        return byCraft != 0 ? byCraft : Long.compare(other.storedAmount, storedAmount);
    }
}

// Stand-in for AE2's appeng.api.storage.StorageHelper: extraction paid for with the grid's energy, and crafting links
// read back from a saved tag.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import net.minecraft.nbt.CompoundTag;

public final class StorageHelper {
    private StorageHelper() {}

    /** Extracts up to {@code amount}, as much as the energy pays for (one unit of energy per operation's worth). */
    public static long poweredExtraction(IEnergyService energy, MEStorage inv, AEKey what, long amount, IActionSource src) {
        long possible = inv.extract(what, amount, Actionable.SIMULATE, src);
        if (possible <= 0) return 0;
        double needed = possible / (double) what.getAmountPerOperation();
        double available = energy.extractAEPower(needed, Actionable.SIMULATE, PowerMultiplier.CONFIG);
        if (available < needed) possible = (long) (possible * available / needed);
        if (possible <= 0) return 0;
        long extracted = inv.extract(what, possible, Actionable.MODULATE, src);
        energy.extractAEPower(extracted / (double) what.getAmountPerOperation(), Actionable.MODULATE, PowerMultiplier.CONFIG);
        return extracted;
    }

    /**
     * The link a requester saved. The stand-in's crafting jobs live only in memory and end with the server, so the
     * link read back ties to no job: it is cancelled.
     */
    public static ICraftingLink loadCraftingLink(CompoundTag tag, ICraftingRequester requester) {
        return new ICraftingLink() {
            @Override
            public boolean isCanceled() {
                return true;
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public void cancel() {
            }
        };
    }
}

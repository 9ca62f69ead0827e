// Stand-in for AE2's appeng.api.storage.StorageHelper: inserting into and extracting from a grid's storage paid with
// its energy (which always suffices in the stand-in), and crafting links read back from a save.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.crafting.CraftingLink;

import net.minecraft.nbt.CompoundTag;

public final class StorageHelper {
    private StorageHelper() {}

    /** Inserts what the storage takes; returns the amount inserted. */
    public static long poweredInsert(IEnergyService energy, MEStorage storage, AEKey what, long amount, IActionSource source) {
        return storage.insert(what, amount, Actionable.MODULATE, source);
    }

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

    /** The requester's end of a link written with {@link ICraftingLink#writeToNBT}. */
    public static ICraftingLink loadCraftingLink(CompoundTag tag, ICraftingRequester requester) {
        return new CraftingLink(tag, requester);
    }
}

// Stand-in for AE2's appeng.api.storage.StorageHelper: inserting into a grid's storage paid with its energy (which
// always suffices in the stand-in), and crafting links read back from a save.
package appeng.api.storage;

import appeng.api.config.Actionable;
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

    /** The requester's end of a link written with {@link ICraftingLink#writeToNBT}. */
    public static ICraftingLink loadCraftingLink(CompoundTag tag, ICraftingRequester requester) {
        return new CraftingLink(tag, requester);
    }
}

// Stand-in for AE2's appeng.api.networking.crafting.ICraftingLink: the tie between a requester and a running job.
package appeng.api.networking.crafting;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public interface ICraftingLink {
    UUID getCraftingID();

    /** Writes the link for {@code StorageHelper.loadCraftingLink}. */
    default void writeToNBT(CompoundTag tag) {
        tag.putUUID("craftingID", getCraftingID());
        tag.putBoolean("canceled", isCanceled());
        tag.putBoolean("done", isDone());
    }

    boolean isCanceled();

    boolean isDone();

    void cancel();
}

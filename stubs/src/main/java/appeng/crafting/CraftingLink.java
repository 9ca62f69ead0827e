// Stand-in for AE2's appeng.crafting.CraftingLink: a requester's link to a job, read back from a save by its crafting
// id; cancelling it tells the requester.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class CraftingLink implements ICraftingLink {
    private final UUID craftingId;
    private final ICraftingRequester requester;
    private boolean canceled;
    private boolean done;

    public CraftingLink(CompoundTag tag, ICraftingRequester requester) {
        this.craftingId = tag.getUUID("craftingID");
        this.canceled = tag.getBoolean("canceled");
        this.done = tag.getBoolean("done");
        this.requester = requester;
    }

    @Override
    public UUID getCraftingID() {
        return craftingId;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void cancel() {
        if (canceled || done) return;
        canceled = true;
        requester.jobStateChange(this);
    }
}

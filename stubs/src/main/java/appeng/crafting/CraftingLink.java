// Stand-in for AE2's appeng.crafting.CraftingLink: the link of a job, by its crafting id: a running job's, whose
// cancel tells the CPU that runs it, or a requester's, read back from a save, whose cancel tells the requester.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

public final class CraftingLink implements ICraftingLink {
    private final UUID craftingId;
    private final @Nullable Runnable onCancel;
    private final @Nullable ICraftingRequester requester;
    private boolean canceled;
    private boolean done;

    public CraftingLink(UUID craftingId, @Nullable Runnable onCancel) {
        this.craftingId = craftingId;
        this.onCancel = onCancel;
        this.requester = null;
    }

    public CraftingLink(CompoundTag tag, ICraftingRequester requester) {
        this.craftingId = tag.getUUID("craftingID");
        this.canceled = tag.getBoolean("canceled");
        this.done = tag.getBoolean("done");
        this.onCancel = null;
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
        if (onCancel != null) onCancel.run();
        if (requester != null) requester.jobStateChange(this);
    }
}

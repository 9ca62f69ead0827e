// Stand-in for AE2's appeng.crafting.CraftingLink: the link of a running job, by its crafting id; cancelling it
// tells the CPU that runs the job.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingLink;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class CraftingLink implements ICraftingLink {
    private final UUID craftingId;
    private final @Nullable Runnable onCancel;
    private boolean canceled;
    private boolean done;

    public CraftingLink(UUID craftingId, @Nullable Runnable onCancel) {
        this.craftingId = craftingId;
        this.onCancel = onCancel;
    }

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

    public void markDone() {
        done = true;
    }

    @Override
    public void cancel() {
        if (canceled || done) return;
        canceled = true;
        if (onCancel != null) onCancel.run();
    }
}

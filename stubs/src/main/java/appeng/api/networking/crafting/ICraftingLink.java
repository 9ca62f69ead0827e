// Stand-in for AE2's appeng.api.networking.crafting.ICraftingLink: the tie between a requester and a running job.
package appeng.api.networking.crafting;

public interface ICraftingLink {
    boolean isCanceled();

    boolean isDone();

    void cancel();

    /** The stand-in's jobs live only in memory and do not outlive the server, so a link saves nothing of them. */
    default void writeToNBT(net.minecraft.nbt.CompoundTag tag) {
    }
}

// Stand-in for AE2's appeng.api.networking.crafting.ICraftingLink: the tie between a requester and a running job.
package appeng.api.networking.crafting;

public interface ICraftingLink {
    boolean isCanceled();

    boolean isDone();

    void cancel();
}

/*
 * Implemented by a menu that receives plan chunks routed to it by WidePlanChunkPayload.handle.
 */
package git.chexson.chexsonsaeutils.network.crafting;

public interface WidePlanChunkTarget {
    void receiveWidePlanChunk(long revision, int index, int count, String data);
}

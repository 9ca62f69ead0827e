/*
 * Reassembles the chunks of the newest plan revision seen so far. Chunks from older revisions are
 * ignored, and a newer revision discards every part already collected. Once every index from 0 to
 * count minus 1 has arrived, the parts are joined in index order and the result is cached.
 */
package git.chexson.chexsonsaeutils.network.crafting;

import java.util.HashMap;
import java.util.Map;

public final class WidePlanFrameImpl implements WidePlanFrame {
    /**
     * The value -1 sits below every valid revision, because validate rejects negatives, so the
     * first chunk always starts a new frame.
     */
    private long revision = -1;
    private int count;
    private final Map<Integer, String> parts = new HashMap<>();
    private String completed;

    @Override
    public void accept(long revision, int index, int count, String data) {
        WidePlanChunkPayload.validate(revision, index, count, data);
        if (revision < this.revision) return;
        if (revision > this.revision) {
            this.revision = revision;
            this.count = count;
            parts.clear();
            completed = null;
        }
        // The first chunk of a revision fixes the count, and a later chunk with a different count
        // throws.
        if (count != this.count) throw new IllegalArgumentException("同一计划的分片总数不一致");
        String previous = parts.putIfAbsent(index, data);
        // A repeated index is accepted only when its data is identical to the part already stored.
        if (previous != null && !previous.equals(data)) throw new IllegalArgumentException("同一计划的重复分片内容不一致");
        // Keys are always indices in the range from 0 to count minus 1, so a size equal to count
        // means every index is present.
        if (completed == null && parts.size() == count) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < count; i++) joined.append(parts.get(i));
            completed = joined.toString();
        }
    }

    @Override
    public String completed(long requestedRevision) {
        // This returns an empty string both for a different revision and for one that is not yet
        // complete.
        return revision == requestedRevision && completed != null ? completed : "";
    }
}

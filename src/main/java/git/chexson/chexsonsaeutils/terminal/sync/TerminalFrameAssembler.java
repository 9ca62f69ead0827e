/*
 * Rebuilds one encoded frame from chunks received in order. Index 0 starts a new buffer, and each
 * later chunk must carry the same revision and count and the next index. Once the last chunk
 * arrives, the joined bytes are returned; until then the result is null.
 */
package git.chexson.chexsonsaeutils.terminal.sync;

import java.io.ByteArrayOutputStream;

public final class TerminalFrameAssembler {
    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private long revision = -1;
    private int next;
    private int total;

    public byte[] accept(long frameRevision, int index, int count, byte[] data) {
        if (count <= 0 || count > 683
                || data.length > TerminalFrameCodec.CHUNK_BYTES) {
            throw new IllegalArgumentException("库存分片超出预算");
        }
        // A chunk with index 0 always restarts, discarding any partial frame.
        if (index == 0) {
            bytes = new ByteArrayOutputStream();
            revision = frameRevision;
            next = 0;
            total = count;
        }
        // A gap, reorder or mismatch throws, and the partial state stays until the next index 0 or
        // clear().
        if (frameRevision != revision || count != total || index != next || index >= count) {
            throw new IllegalStateException("库存帧缺少分片");
        }
        if (bytes.size() + data.length > TerminalFrameCodec.MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("库存帧过大");
        }
        bytes.writeBytes(data);
        next++;
        if (next != count) {
            return null;
        }
        var result = bytes.toByteArray();
        // Reset so that the next frame has to begin at index 0.
        clear();
        return result;
    }

    public void clear() {
        bytes = new ByteArrayOutputStream();
        revision = -1;
        next = 0;
        total = 0;
    }
}

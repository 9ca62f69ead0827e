/*
 * Describes one inventory update at a revision, either a full snapshot or a delta against an
 * earlier base revision.
 */
package git.chexson.chexsonsaeutils.terminal.sync;

import java.util.List;

public record TerminalFrame(long revision, long base, boolean full, boolean active,
        boolean covered, List<TerminalEntry> changes, List<Integer> removed) {
    /**
     * List.copyOf leaves both lists unmodifiable and throws on null elements, so a frame never
     * reflects later edits to the caller's lists.
     */
    public TerminalFrame { changes = List.copyOf(changes); removed = List.copyOf(removed); }
}

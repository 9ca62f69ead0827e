/*
 * Keeps an immutable id-to-entry map that each accepted frame replaces. apply() ignores stale
 * frames and deltas whose base differs from the current revision. It builds the next map in a copy
 * and swaps it in with the new revision and flags only after every check passes, so a throw leaves
 * the old state intact.
 */
package git.chexson.chexsonsaeutils.terminal.sync;

import appeng.api.stacks.AEKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class TerminalInventoryViewImpl implements TerminalInventoryView {
    private Map<Integer, TerminalEntry> entries = Map.of();
    private long revision;
    private boolean active;
    private boolean covered;

    @Override
    public boolean apply(TerminalFrame frame) {
        // Example: at revision 5, a delta with base 5 and revision 7 applies, while base 4 returns
        // false. Any frame with revision 5 or less returns false, even a full one. Starting at
        // revision 0, an empty view accepts a delta with base 0.
        if (frame.revision() <= revision || !frame.full() && frame.base() != revision) return false;
        var next = frame.full() ? new HashMap<Integer, TerminalEntry>() : new HashMap<>(entries);
        // Removals run before changes, so an id that is both removed and changed ends up present
        // with the new entry.
        for (var id : frame.removed()) next.remove(id);
        var ids = new HashSet<Integer>();
        for (var entry : frame.changes()) {
            if (!ids.add(entry.id())) throw new IllegalArgumentException("同帧重复条目编号");
            next.put(entry.id(), entry);
        }
        if (next.size() > TerminalFrameCodec.MAX_ENTRIES) throw new IllegalArgumentException("条目预算超限");
        var keys = new HashSet<AEKey>();
        for (var entry : next.values()) {
            // Across the merged map each key may belong to only one id, so a change that moves a
            // key to a new id must also remove the old id.
            if (!keys.add(entry.key())) throw new IllegalArgumentException("同一库存键出现多个编号");
        }
        entries = Map.copyOf(next);
        revision = frame.revision();
        active = frame.active();
        covered = frame.covered();
        return true;
    }

    @Override
    public Collection<TerminalEntry> entries() { return entries.values(); }
    @Override
    public long revision() { return revision; }
    @Override
    public boolean active() { return active; }
    @Override
    public boolean covered() { return covered; }
}

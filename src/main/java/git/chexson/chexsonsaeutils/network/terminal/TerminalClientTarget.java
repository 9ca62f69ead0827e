package git.chexson.chexsonsaeutils.network.terminal;

import java.util.UUID;

/** Client-side menu hook receiving terminal snapshot chunks. */
public interface TerminalClientTarget {
    /**
     * Called from the queued main-thread work, only when containerId matches the open menu.
     */
    void receiveTerminalChunk(UUID session, long revision, int index, int count, byte[] data);
}

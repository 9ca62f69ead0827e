/*
 * Holds an inventory built from frames; apply() reports whether a frame was accepted.
 */
package git.chexson.chexsonsaeutils.terminal.sync;

import java.util.Collection;

public interface TerminalInventoryView {
    boolean apply(TerminalFrame frame);
    Collection<TerminalEntry> entries();
    boolean active();
    long revision();
    boolean covered();
}

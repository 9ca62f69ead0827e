/*
 * Process-wide holder for the single terminal reader: bind succeeds once and later binds throw,
 * while reader throws until bind has run.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import java.util.Objects;

public final class TerminalInventoryAccess {
    private static TerminalInventoryReader reader;

    private TerminalInventoryAccess() {
    }

    public static void bind(TerminalInventoryReader value) {
        if (reader != null) {
            throw new IllegalStateException("终端读取重复装配");
        }
        reader = Objects.requireNonNull(value);
    }

    public static TerminalInventoryReader reader() {
        return Objects.requireNonNull(reader, "精确终端尚未装配");
    }
}

/*
 * A handle for an accepted batch: its id, which may be null, a clamped flag, and a way to bind a
 * terminal callback.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface DeclaredBatchReceipt {
    @Nullable
    UUID batchId();

    boolean plannedOutputsClamped();

    void bindTerminal(DeclaredBatchTerminalCallback callback, UUID batchId);
}

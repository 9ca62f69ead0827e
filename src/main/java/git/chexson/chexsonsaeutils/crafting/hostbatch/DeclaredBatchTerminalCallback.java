/*
 * A callback that gets a batch id and its outcome; the ledger's onTerminal method matches this
 * shape.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import java.util.UUID;

@FunctionalInterface
public interface DeclaredBatchTerminalCallback {
    void onTerminal(UUID batchId, DeclaredBatchTerminalLedger.Outcome outcome);
}

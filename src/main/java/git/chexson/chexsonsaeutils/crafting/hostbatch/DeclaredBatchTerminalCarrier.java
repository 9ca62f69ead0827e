/*
 * Exposes the receipt of the last accepted batch, or null if there is none.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import org.jetbrains.annotations.Nullable;

public interface DeclaredBatchTerminalCarrier {
    @Nullable
    DeclaredBatchReceipt lastAcceptedBatchReceipt();
}

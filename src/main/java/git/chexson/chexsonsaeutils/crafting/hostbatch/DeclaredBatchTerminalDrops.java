/*
 * An immutable pair of long counters named noLedger and idMismatch.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

public record DeclaredBatchTerminalDrops(long noLedger, long idMismatch) {
}

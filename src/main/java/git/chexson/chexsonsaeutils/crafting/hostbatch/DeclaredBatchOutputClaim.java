/*
 * A batch receipt that can also be given a receiver for the batch's outputs.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

public interface DeclaredBatchOutputClaim extends DeclaredBatchReceipt {
    void bindOutputReceiver(DeclaredBatchOutputReceiver receiver);
}

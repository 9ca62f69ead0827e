/*
 * Extends the batch host with a push that takes the batch size as a BigInteger, so batches larger
 * than a long can be submitted exactly.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

public interface NeoEcoExactBatchHost extends NeoEcoBatchHost {
  boolean chexsonsaeutils$pushNeoEcoExactBatch(
      IPatternDetails pattern,
      List<GenericStack> inputs,
      List<GenericStack> outputs,
      List<GenericStack> containerItems,
      UUID craftingJobId,
      BigInteger batchSize);
}

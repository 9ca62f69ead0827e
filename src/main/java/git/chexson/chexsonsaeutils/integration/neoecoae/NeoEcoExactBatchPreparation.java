/*
 * Turns a fast-path dispatch context into an exact preparation whose deferred action pushes the
 * requested BigInteger batch to the host. It returns null when the host lacks exact support, the
 * request is not positive, or the host reports no capacity for the pattern.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext;
import cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider;

import java.math.BigInteger;

import org.jetbrains.annotations.Nullable;

public final class NeoEcoExactBatchPreparation {
  private NeoEcoExactBatchPreparation() {}

  @Nullable
  public static ECOFastPathDispatchProvider.ExactPreparation prepare(
      NeoEcoBatchHost host, ECOBatchDispatchContext source, BigInteger requested) {
    if (!(host instanceof NeoEcoExactBatchHost exactHost)
        || (requested.signum() <= 0
            || exactHost.chexsonsaeutils$getNeoEcoBatchCapacity(source.pattern()) <= 0L)) {
      return null;
    }
    // Nothing is pushed here; the lambda calls the host only when the preparation runs it.
    return new ECOFastPathDispatchProvider.ExactPreparation(
        requested,
        () ->
            exactHost.chexsonsaeutils$pushNeoEcoExactBatch(
                source.pattern(),
                source.inputItems(),
                source.outputs(),
                source.containerItems(),
                source.craftingJobId(),
                requested));
  }
}

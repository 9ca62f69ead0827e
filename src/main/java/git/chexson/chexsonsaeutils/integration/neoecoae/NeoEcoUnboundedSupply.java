/*
 * Collects the keys a storage can supply without limit: those PlanningSupplyTruth reports, plus,
 * for an ECOCreativeCell, each configured key that a simulated one-unit extraction fully provides.
 */
package git.chexson.chexsonsaeutils.integration.neoecoae;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.impl.storage.ECOCreativeCell;

import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;

import java.util.HashSet;
import java.util.Set;

public final class NeoEcoUnboundedSupply {
  private NeoEcoUnboundedSupply() {}

  public static Set<AEKey> read(MEStorage visible) {
    HashSet<AEKey> result = new HashSet<>();
    result.addAll(PlanningSupplyTruth.unboundedKeysOf(visible));
    if (visible instanceof ECOCreativeCell creative) {
      for (AEKey key : creative.configuredKeys()) {
        // SIMULATE lets the probe test availability without taking anything from the cell.
        if (visible.extract(key, 1L, Actionable.SIMULATE, IActionSource.empty()) == 1L) {
          result.add(key);
        }
      }
    }
    // The returned set is an immutable copy.
    return Set.copyOf(result);
  }
}

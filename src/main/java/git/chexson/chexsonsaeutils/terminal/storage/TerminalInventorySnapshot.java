/*
 * Immutable terminal result holding per-key amounts, cached longs for keys that could not be
 * proven, craftable keys, and whether every source was accounted for.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.stacks.AEKey;

import java.util.Map;
import java.util.Set;

public record TerminalInventorySnapshot(
        Map<AEKey, StorageAmount> amounts,
        Map<AEKey, Long> unverified,
        Set<AEKey> craftables,
        boolean covered
) {
    public TerminalInventorySnapshot {
        amounts = Map.copyOf(amounts);
        unverified = Map.copyOf(unverified);
        craftables = Set.copyOf(craftables);
    }
}

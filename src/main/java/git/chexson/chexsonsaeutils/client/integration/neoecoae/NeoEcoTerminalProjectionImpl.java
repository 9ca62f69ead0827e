/*
 * Converts a terminal inventory view into NeoEco exact amounts and writes them into
 * ExactAmountClientCache for the menu. Work is skipped when neither the view revision nor the
 * cache revision has changed since the last write.
 */
package git.chexson.chexsonsaeutils.client.integration.neoecoae;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountClientCache;
import cn.dancingsnow.neoecoae.network.MapDelta;

import git.chexson.chexsonsaeutils.terminal.sync.TerminalInventoryView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class NeoEcoTerminalProjectionImpl implements NeoEcoTerminalProjection {
    private long frameRevision;
    /**
     * Starts at -1 so it differs from the cache revision before the first write.
     */
    private long cacheRevision = -1;

    @Override
    public void refresh(AbstractContainerMenu menu, TerminalInventoryView view) {
        // Skips when nothing has been received, or when both revisions are unchanged; a cache
        // revision change alone still forces a rewrite.
        if (view.revision() == 0
                || view.revision() == frameRevision
                        && ExactAmountClientCache.revision() == cacheRevision) {
            return;
        }
        var amounts = new HashMap<AEKey, ExactAmount>();
        // An inactive view writes an empty map.
        if (view.active()) {
            for (var entry : view.entries()) {
                // Entries with an unverified value keep whatever the cache already holds for that
                // key, and are left out if it holds nothing.
                if (entry.unverified() != null) {
                    var existing = ExactAmountClientCache.get(menu.containerId, entry.key());
                    if (existing != null) {
                        amounts.put(entry.key(), existing);
                    }
                    continue;
                }
                amounts.put(
                        entry.key(),
                        entry.amount().unbounded()
                                ? ExactAmount.unbounded()
                                : ExactAmount.finite(entry.amount().value())
                );
            }
        }
        ExactAmountClientCache.apply(menu, true, new MapDelta<>(Map.copyOf(amounts), Set.of()));
        frameRevision = view.revision();
        // Read after apply, so any revision change caused by this write counts as already seen.
        cacheRevision = ExactAmountClientCache.revision();
    }
}

/*
 * Adapter for inventories that report exact amounts through NeoEco's visitor. read collects each
 * visited key into a map: infinite amounts become StorageAmount.infinite, and finite ones keep
 * their exact value.
 */
package git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae;

import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountSource;

import git.chexson.chexsonsaeutils.api.storage.ExactCellSnapshotSource;
import git.chexson.chexsonsaeutils.terminal.storage.ExactStorageAdapter;
import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public final class NeoEcoExactStorageAdapterImpl implements ExactStorageAdapter {
    @Override
    public boolean supports(MEStorage inventory) {
        // Inventories that also implement ExactCellSnapshotSource are excluded here even if they
        // expose exact amounts.
        return inventory instanceof ExactAmountSource && !(inventory instanceof ExactCellSnapshotSource);
    }

    @Override
    public Map<AEKey, StorageAmount> read(MEStorage inventory, MinecraftServer server) {
        // If the visitor reports a key twice, the later put overwrites the earlier amount.
        var result = new HashMap<AEKey, StorageAmount>();
        ((ExactAmountSource) inventory).neoecoae$visitExactAmounts(
                (key, amount) -> result.put(key, amount.infinite() ? StorageAmount.infinite()
                        : StorageAmount.finite(amount.value()))
        );
        // Unmodifiable copy, so the caller cannot change the collected map.
        return Map.copyOf(result);
    }
}

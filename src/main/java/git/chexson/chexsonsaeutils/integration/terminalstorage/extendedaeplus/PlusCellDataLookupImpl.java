/*
 * Default lookup that fetches a cell's data by UUID from the Plus storage manager current at call
 * time.
 */
package git.chexson.chexsonsaeutils.integration.terminalstorage.extendedaeplus;

import com.extendedae_plus.ExtendedAEPlus;
import com.extendedae_plus.util.storage.InfinityDataStorage;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class PlusCellDataLookupImpl implements PlusCellDataLookup {
    @Override
    public InfinityDataStorage find(MinecraftServer server, UUID uuid) {
        // The server is only checked for null and is not used further. A missing storage manager
        // throws instead of returning null.
        Objects.requireNonNull(server, "精确库存读取需要活动服务器");
        return Objects.requireNonNull(ExtendedAEPlus.currentStorageManager(), "Plus 活动存储未初始化")
                .getCell(uuid);
    }
}

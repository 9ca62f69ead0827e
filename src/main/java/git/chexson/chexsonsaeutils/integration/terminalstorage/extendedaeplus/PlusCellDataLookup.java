/*
 * Single-method hook that maps a server and a cell UUID to its stored data, so the adapter's data
 * source can be swapped.
 */
package git.chexson.chexsonsaeutils.integration.terminalstorage.extendedaeplus;

import com.extendedae_plus.util.storage.InfinityDataStorage;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** 隔离 Plus 的静态精确库存入口。 */
@FunctionalInterface
public interface PlusCellDataLookup {
    InfinityDataStorage find(MinecraftServer server, UUID uuid);
}

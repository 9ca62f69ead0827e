/*
 * Contract for reading exact, possibly beyond-long amounts from a storage inventory; identity
 * falls back to the mount's own identity unless an adapter overrides it.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.util.Map;

import net.minecraft.server.MinecraftServer;

public interface ExactStorageAdapter {
    boolean supports(MEStorage inventory);

    default Object identity(StorageMount mount) {
        return mount.identity();
    }

    Map<AEKey, StorageAmount> read(MEStorage inventory, MinecraftServer server);
}

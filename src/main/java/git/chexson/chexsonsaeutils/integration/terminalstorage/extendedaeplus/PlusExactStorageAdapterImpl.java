/*
 * Reads the exact contents of Plus big-integer cells into a map from key to StorageAmount. Callers
 * must check supports first, because identity and read cast without checking. read gets the cell's
 * data through the lookup and merges its two tables. The long table must hold only positive
 * amounts, and the big table only amounts beyond the long range. A key found in both tables is an
 * error.
 */
package git.chexson.chexsonsaeutils.integration.terminalstorage.extendedaeplus;

import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.extendedae_plus.api.storage.InfinityBigIntegerCellInventory;

import git.chexson.chexsonsaeutils.terminal.storage.ExactStorageAdapter;
import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;
import git.chexson.chexsonsaeutils.terminal.storage.StorageMount;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class PlusExactStorageAdapterImpl implements ExactStorageAdapter {
    private final PlusCellDataLookup lookup;

    public PlusExactStorageAdapterImpl() {
        // The no-argument form uses the UUID-based default lookup.
        this(new PlusCellDataLookupImpl());
    }

    public PlusExactStorageAdapterImpl(PlusCellDataLookup lookup) {
        this.lookup = Objects.requireNonNull(lookup);
    }

    @Override
    public boolean supports(MEStorage inventory) {
        return inventory instanceof InfinityBigIntegerCellInventory;
    }

    @Override
    public Object identity(StorageMount mount) {
        // Mounts of the same cell UUID yield equal identities; a cell without a UUID falls back to
        // the mount's own identity.
        var uuid = ((InfinityBigIntegerCellInventory) mount.original()).getUUID();
        return uuid == null ? mount.identity() : new CellIdentity(uuid);
    }

    @Override
    public Map<AEKey, StorageAmount> read(MEStorage inventory, MinecraftServer server) {
        var uuid = ((InfinityBigIntegerCellInventory) inventory).getUUID();
        // Both a missing UUID and missing data give an empty map rather than an error.
        if (uuid == null) return Map.of();
        var data = lookup.find(server, uuid);
        if (data == null) return Map.of();
        var result = new HashMap<AEKey, StorageAmount>(data.size());
        for (var iterator = data.longAmounts.object2LongEntrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            long value = entry.getLongValue();
            // Zero or negative long amounts are rejected, so every entry in the result is
            // positive.
            if (value <= 0L) throw new IllegalStateException("Plus long 库存含非正数量");
            result.put(entry.getKey(), StorageAmount.finite(BigInteger.valueOf(value)));
        }
        for (var iterator = data.bigAmounts.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            var value = Objects.requireNonNull(entry.getValue(), "Plus 大数库存缺少数量");
            // A bit length of 63 or less means the value fits in a long. For example, 2^63 − 1 has
            // bitLength 63 and is rejected, while 2^63 has bitLength 64 and is accepted.
            if (value.signum() <= 0 || value.bitLength() <= 63) {
                throw new IllegalStateException("Plus 大数库存未满足宽域约束");
            }
            // The long table is merged first, so putIfAbsent returns non-null exactly when the
            // same key also appears in the long table.
            if (result.putIfAbsent(entry.getKey(), StorageAmount.finite(value)) != null) {
                throw new IllegalStateException("Plus 两个数量表重复包含同一键");
            }
        }
        // Returns an unmodifiable copy.
        return Map.copyOf(result);
    }

    /**
     * Record equality compares only the UUID, so two mounts of one cell compare equal.
     */
    private record CellIdentity(UUID uuid) {
    }
}

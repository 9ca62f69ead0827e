/*
 * Mixes four interfaces into AE2's NetworkStorage so the network view can handle amounts as
 * BigInteger. Insertion delegates to NeoEco's big-integer helper on the whole network. Extraction
 * from one mounted storage first checks NeoEco's exclusion list and then runs inside NeoEco's
 * creative extraction filter. The supply snapshot merges a NeoEco exact inventory read with the
 * unbounded keys reported by each storage in the priority map.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.NetworkStorage;

import cn.dancingsnow.neoecoae.api.storage.ECOBigIntegerStorage;
import cn.dancingsnow.neoecoae.impl.storage.transfer.ECOCreativeExtractionFilter;
import cn.dancingsnow.neoecoae.impl.storage.transfer.StorageExtractionExclusions;

import git.chexson.chexsonsaeutils.api.storage.ExactNetworkSupply;
import git.chexson.chexsonsaeutils.api.storage.ExactStorageExtraction;
import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;
import git.chexson.chexsonsaeutils.api.storage.MountedStorageExtraction;
import git.chexson.chexsonsaeutils.api.storage.NativeExactStorageInsertion;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoUnboundedSupply;
import git.chexson.chexsonsaeutils.integration.terminalstorage.neoecoae.NeoEcoNetworkExactInventoryImpl;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * 在 NeoEco 的网络存储聚合视图上补齐精确的插入、取出与供给读取。
 */
@Mixin(value = NetworkStorage.class, remap = false)
public abstract class NeoEcoNetworkStorageMixin
        implements ExactStorageInsertion, ExactNetworkSupply, MountedStorageExtraction,
        NativeExactStorageInsertion {

    /**
     * Priority buckets of the mounted storages; readExactSupply only reads them and never changes
     * them.
     */
    @Shadow
    @Final
    private NavigableMap<Integer, List<MEStorage>> priorityInventory;

    @Override
    public BigInteger insertNativeExact(AEKey what, BigInteger amount, Actionable mode,
            IActionSource source) {
        return ECOBigIntegerStorage.insert((MEStorage) (Object) this, what, amount, mode, source);
    }

    @Override
    public BigInteger extractMountedExact(MEStorage storage, AEKey what, BigInteger amount,
            Actionable mode, IActionSource source) {
        // An excluded storage returns zero before the filter or the storage is touched.
        if (StorageExtractionExclusions.contains(storage)) return BigInteger.ZERO;
        // This one-element array lets the lambda pass the exact BigInteger out, because the filter
        // callback can only return a long.
        BigInteger[] actual = {BigInteger.ZERO};
        long permitted = ECOCreativeExtractionFilter.extractSource(storage, what, mode, () -> {
            actual[0] = ExactStorageExtraction.extract(
                    storage, what, amount, mode, source);
            // The callback reports only 1 or 0, meaning whether anything moved, so the real amount
            // never has to fit in a long.
            return actual[0].signum() > 0 ? 1L : 0L;
        });
        // The captured amount is returned only when the filter permits a positive result;
        // otherwise the result is zero.
        return permitted > 0L ? actual[0] : BigInteger.ZERO;
    }

    @Override
    public Snapshot readExactSupply() {
        var amounts = new NeoEcoNetworkExactInventoryImpl().readFrom((MEStorage) (Object) this);
        var finite = new HashMap<AEKey, BigInteger>();
        var unbounded = new HashSet<AEKey>();
        amounts.forEach((key, amount) -> {
            if (amount.unbounded()) unbounded.add(key);
            else finite.put(key, amount.value());
        });
        // Walks every mounted storage in every priority bucket, because any one of them may report
        // keys it can supply without limit.
        for (var mounted : this.priorityInventory.values()) for (var storage : mounted) {
            unbounded.addAll(NeoEcoUnboundedSupply.read(storage));
        }
        // Removing the unbounded keys keeps each key in at most one set. For example, if the read
        // finds a key at 64 but a mounted storage reports that key as unbounded, the key ends up
        // only in unbounded.
        unbounded.forEach(finite::remove); return new Snapshot(finite, unbounded);
    }
}

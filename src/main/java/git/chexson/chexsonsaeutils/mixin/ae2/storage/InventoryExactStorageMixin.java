/*
 * Gives AE2's MEInventoryHandler BigInteger insert and extract methods. They apply the handler's
 * own insertion and extraction rules, pass the work to the wrapped storage, and report real
 * changes through ExactStorageActivity.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.storage;

import appeng.api.config.Actionable;
import appeng.api.config.IncludeExclude;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.DelegatingMEInventory;
import appeng.me.storage.MEInventoryHandler;
import appeng.util.prioritylist.IPartitionList;

import git.chexson.chexsonsaeutils.api.storage.ExactStorageActivity;
import git.chexson.chexsonsaeutils.api.storage.ExactStorageExtraction;
import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;
import git.chexson.chexsonsaeutils.api.storage.NativeExactStorageInsertion;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = MEInventoryHandler.class, remap = false)
public abstract class InventoryExactStorageMixin extends DelegatingMEInventory
        implements ExactStorageExtraction, ExactStorageInsertion {
    @Shadow
    private boolean filterOnExtraction;

    @Shadow
    private boolean allowInsertion;

    @Shadow
    private boolean voidOverflow;

    @Shadow
    private IPartitionList partitionList;

    @Shadow
    private IncludeExclude partitionListMode;

    @Shadow
    protected abstract boolean canExtract(AEKey what);

    protected InventoryExactStorageMixin(MEStorage delegate) {
        super(delegate);
    }

    /**
     * Negative amounts throw. A native implementation takes over before any handler rule is
     * checked. Otherwise insertion must be allowed and the key must pass the partition filter, or
     * nothing is accepted.
     */
    @Override
    public BigInteger insertExact(AEKey what, BigInteger amount, Actionable mode,
            IActionSource source) {
        if (amount.signum() < 0) {
            throw new IllegalArgumentException("存储插入量不得为负");
        }

        if (this instanceof NativeExactStorageInsertion nativeStorage) {
            return nativeStorage.insertNativeExact(what, amount, mode, source);
        }

        if (!allowInsertion || !partitionList.matchesFilter(what, partitionListMode)) {
            return BigInteger.ZERO;
        }

        var inserted = ExactStorageInsertion.insert(
                getDelegate(), what, amount, mode, source);
        // Only a MODULATE call that actually stored something counts as activity; simulations and
        // zero results do not.
        if (mode == Actionable.MODULATE && inserted.signum() > 0
                && this instanceof ExactStorageActivity activity) {
            activity.exactStorageChanged();
        }
        // With voidOverflow the whole request counts as accepted: asking for 100 when the delegate
        // takes 60 returns 100, and the other 40 are discarded.
        return voidOverflow ? amount : inserted;
    }

    @Override
    public BigInteger extractExact(AEKey what, BigInteger amount, Actionable mode,
            IActionSource source) {
        if (amount.signum() < 0) {
            throw new IllegalArgumentException("存储提取量不得为负");
        }

        // The extraction filter applies only when filterOnExtraction is set; otherwise any key
        // goes straight to the delegate.
        if (filterOnExtraction && !canExtract(what)) {
            return BigInteger.ZERO;
        }

        var extracted = ExactStorageExtraction.extract(
                getDelegate(), what, amount, mode, source);
        if (mode == Actionable.MODULATE && extracted.signum() > 0
                && this instanceof ExactStorageActivity activity) {
            activity.exactStorageChanged();
        }
        return extracted;
    }
}

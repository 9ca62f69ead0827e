/*
 * Gives AE2's NetworkStorage BigInteger insert and extract methods. Requests that fit in a long go
 * to the normal long insert or extract. Larger ones walk the mounted storages grouped in
 * priorityInventory. During that walk mountsInUse is held, which blocks nested calls, and queued
 * operations are flushed afterwards.
 */
package git.chexson.chexsonsaeutils.mixin.ae2.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.me.storage.NetworkStorage;

import git.chexson.chexsonsaeutils.api.storage.ExactStorageExtraction;
import git.chexson.chexsonsaeutils.api.storage.ExactStorageInsertion;
import git.chexson.chexsonsaeutils.api.storage.MountedStorageExtraction;
import git.chexson.chexsonsaeutils.api.storage.NativeExactStorageInsertion;

import java.math.BigInteger;
import java.util.List;
import java.util.NavigableMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = NetworkStorage.class, remap = false)
public abstract class NetworkExactStorageMixin
        implements ExactStorageExtraction, ExactStorageInsertion {
    /**
     * While true, a mount walk is already running; nested exact calls then return zero instead of
     * walking again.
     */
    @Shadow
    private boolean mountsInUse;

    @Shadow
    @Final
    private NavigableMap<Integer, List<MEStorage>> priorityInventory;

    @Shadow
    private boolean isQueuedForRemoval(MEStorage storage) {
        throw new AssertionError();
    }

    @Shadow
    private void flushQueuedOperations() {
        throw new AssertionError();
    }

    @Override
    public BigInteger insertExact(AEKey what, BigInteger amount, Actionable mode,
            IActionSource source) {
        if (amount.signum() < 0) {
            throw new IllegalArgumentException("存储插入量不得为负");
        }
        // A zero request does no work. While a walk is running, a nested call gets zero.
        if (amount.signum() == 0 || mountsInUse) {
            return BigInteger.ZERO;
        }

        // A native implementation handles any size that reaches this point, ahead of the long
        // path.
        if (this instanceof NativeExactStorageInsertion nativeStorage) {
            return nativeStorage.insertNativeExact(what, amount, mode, source);
        }
        // Amounts below 2^63 fit a long: 2^63-1 has bitLength 63 and takes this path, while 2^63
        // has bitLength 64 and walks the mounts.
        if (amount.bitLength() < Long.SIZE) {
            return BigInteger.valueOf(((MEStorage) this).insert(
                    what, amount.longValueExact(), mode, source));
        }

        // The guard is cleared and queued operations are flushed in finally, so both happen even
        // if the walk throws.
        mountsInUse = true;
        try {
            // Insertion walks the priority groups in the map's own order and skips mounts queued
            // for removal.
            return ExactStorageInsertion.insertIntoMounts(
                    priorityInventory.values(), this::isQueuedForRemoval,
                    what, amount, mode, source);
        } finally {
            mountsInUse = false;
            flushQueuedOperations();
        }
    }

    @Override
    public BigInteger extractExact(AEKey what, BigInteger amount, Actionable mode,
            IActionSource source) {
        if (amount.signum() < 0) {
            throw new IllegalArgumentException("存储提取量不得为负");
        }
        if (amount.signum() == 0 || mountsInUse) {
            return BigInteger.ZERO;
        }

        // Extraction has no native path; only the size decides between the long call and the mount
        // walk.
        if (amount.bitLength() < Long.SIZE) {
            return BigInteger.valueOf(((MEStorage) this).extract(
                    what, amount.longValueExact(), mode, source));
        }

        mountsInUse = true;
        try {
            // Extraction walks the groups in the reverse of the insertion order. A
            // MountedStorageExtraction policy is passed only when this storage implements it;
            // otherwise null is passed.
            return ExactStorageExtraction.extractFromMounts(
                    priorityInventory.descendingMap().values(),
                    this::isQueuedForRemoval,
                    this instanceof MountedStorageExtraction policy ? policy : null,
                    what,
                    amount,
                    mode,
                    source);
        } finally {
            mountsInUse = false;
            flushQueuedOperations();
        }
    }
}

/*
 * Extracts BigInteger amounts from AE2 storages. A storage that implements this interface does its
 * own exact extraction; any other storage falls back to AE2's long-based extract.
 * extractFromMounts walks the mount groups in order, skips removed storages, and asks each one for
 * whatever is still needed, either through extract or through a supplied MountedStorageExtraction
 * policy. Each per-storage result is checked to lie between zero and the amount requested.
 */
package git.chexson.chexsonsaeutils.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.math.BigInteger;
import java.util.function.Predicate;

public interface ExactStorageExtraction {
    BigInteger extractExact(AEKey what, BigInteger amount, Actionable mode, IActionSource source);

    static BigInteger extract(MEStorage storage, AEKey what, BigInteger amount,
            Actionable mode, IActionSource source) {
        if (amount.signum() < 0) throw new IllegalArgumentException("存储提取量不得为负");
        if (amount.signum() == 0) return BigInteger.ZERO;
        // The fallback caps the request at Long.MAX_VALUE, so a request of 2^70 asks a plain
        // storage for 2^63-1, and the caller sees a partial result.
        var extracted = storage instanceof ExactStorageExtraction exact
                ? exact.extractExact(what, amount, mode, source)
                : BigInteger.valueOf(storage.extract(what,
                        amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact(), mode, source));
        // A null, negative or oversized result throws rather than being clamped, because callers
        // subtract it straight from their remaining amount.
        if (extracted == null || extracted.signum() < 0 || extracted.compareTo(amount) > 0)
            throw new IllegalStateException("存储实取量越界：" + extracted + " / " + amount);
        return extracted;
    }

    /** 按挂载分组顺序提取；policy 为 null 时使用默认提取。 */
    static BigInteger extractFromMounts(Iterable<? extends Iterable<MEStorage>> mounts,
            Predicate<MEStorage> removed, MountedStorageExtraction policy,
            AEKey what, BigInteger amount, Actionable mode, IActionSource source) {
        var remaining = amount;
        for (var group : mounts) for (var storage : group) {
            // Checked before each storage, so once the request is met the method returns the full
            // amount without touching later storages.
            if (remaining.signum() == 0) return amount;
            if (removed.test(storage)) continue;
            var got = policy == null ? extract(storage, what, remaining, mode, source)
                    : policy.extractMountedExact(storage, what, remaining, mode, source);
            if (got == null || got.signum() < 0 || got.compareTo(remaining) > 0)
                throw new IllegalStateException("挂载实取量越界：" + got + " / " + remaining);
            remaining = remaining.subtract(got);
        }
        // Reached when the storages run out first; for example, a request of 100 against storages
        // yielding 60 and 30 leaves remaining at 10 and returns 90.
        return amount.subtract(remaining);
    }
}

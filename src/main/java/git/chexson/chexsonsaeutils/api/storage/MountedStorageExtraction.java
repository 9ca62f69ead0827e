/*
 * Per-storage extraction hook that extractFromMounts uses instead of the default extract; a result
 * outside zero to the requested amount makes the caller throw.
 */
package git.chexson.chexsonsaeutils.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.math.BigInteger;

public interface MountedStorageExtraction {
    BigInteger extractMountedExact(MEStorage storage, AEKey what, BigInteger amount,
            Actionable mode, IActionSource source);
}

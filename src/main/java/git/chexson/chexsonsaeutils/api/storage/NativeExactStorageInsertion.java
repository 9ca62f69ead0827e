/*
 * Contract for a storage's own BigInteger insertion of a key under a given action mode and source,
 * kept apart from ExactStorageInsertion.
 */
package git.chexson.chexsonsaeutils.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;

public interface NativeExactStorageInsertion {
    BigInteger insertNativeExact(AEKey what, BigInteger amount, Actionable mode, IActionSource source);
}

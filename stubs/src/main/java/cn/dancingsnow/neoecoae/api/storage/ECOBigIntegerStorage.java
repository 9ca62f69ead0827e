// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.storage.ECOBigIntegerStorage: a storage that takes
// BigInteger inserts; any other storage takes at most Long.MAX_VALUE.
package cn.dancingsnow.neoecoae.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.math.BigInteger;

public interface ECOBigIntegerStorage {
    BigInteger insertBigInteger(AEKey what, BigInteger amount, Actionable mode, IActionSource source);

    static BigInteger insert(MEStorage storage, AEKey what, BigInteger amount, Actionable mode, IActionSource source) {
        if (amount.signum() <= 0) return BigInteger.ZERO;
        if (storage instanceof ECOBigIntegerStorage big) return big.insertBigInteger(what, amount, mode, source);
        long offered = amount.min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
        return BigInteger.valueOf(storage.insert(what, offered, mode, source));
    }
}

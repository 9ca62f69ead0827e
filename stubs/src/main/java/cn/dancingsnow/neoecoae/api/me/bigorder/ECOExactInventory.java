// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.bigorder.ECOExactInventory: a crafting inventory that keeps
// exact amounts while its order is exact.
package cn.dancingsnow.neoecoae.api.me.bigorder;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;
import java.util.Map;

public interface ECOExactInventory {
    boolean isEnabled();

    BigInteger amount(AEKey key);

    Map<AEKey, BigInteger> snapshot();

    /** Takes all the amounts out, or none when one is short. */
    boolean debit(Map<AEKey, BigInteger> amounts);

    void restore(Map<AEKey, BigInteger> amounts);
}

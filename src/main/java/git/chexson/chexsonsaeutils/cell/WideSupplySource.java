/*
 * Reports a key's amount both as an exact BigInteger and as a long.
 */
package git.chexson.chexsonsaeutils.cell;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;

public interface WideSupplySource {
    BigInteger exactAmount(AEKey key);

    long reportedAmount(AEKey key);
}

/*
 * A single-method callback that takes a grid, a key and a BigInteger amount, and returns a
 * BigInteger.
 */
package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;

import java.math.BigInteger;

@FunctionalInterface
public interface DeclaredBatchOutputReceiver {
    BigInteger receive(IGrid grid, AEKey key, BigInteger amount);
}

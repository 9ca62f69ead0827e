// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerBatch: a batch a
// furnace admitted, started by committing one firing's inputs.
package com.sorrowmist.useless.api.crafting.bigint;

import appeng.api.stacks.KeyCounter;

import java.math.BigInteger;

public interface AlloyFurnaceBigIntegerBatch {
    BigInteger count();

    /** Hands the furnace the batch's inputs; false when it took nothing. */
    boolean commit(KeyCounter[] unitPrototype);

    boolean hasTransferredInputOwnership();
}

// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerOutput: an output of
// a batch, with its exact amount.
package com.sorrowmist.useless.api.crafting.bigint;

import appeng.api.stacks.AEKey;

import java.math.BigInteger;

public record AlloyFurnaceBigIntegerOutput(AEKey what, BigInteger amount) {
}

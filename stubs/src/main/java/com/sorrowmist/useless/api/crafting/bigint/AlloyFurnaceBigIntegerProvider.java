// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerProvider: a crafting
// provider whose batches may go through the alloy furnaces' BigInteger channel.
package com.sorrowmist.useless.api.crafting.bigint;

public interface AlloyFurnaceBigIntegerProvider {
}

// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerCapacity: how many
// firings a furnace would take, and why.
package com.sorrowmist.useless.api.crafting.bigint;

import java.math.BigInteger;

public record AlloyFurnaceBigIntegerCapacity(BigInteger accepted, String statusKey) {
}

// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerBatchResult: how a
// batch ended.
package com.sorrowmist.useless.api.crafting.bigint.cpu;

public enum AlloyFurnaceBigIntegerBatchResult {
    SUCCESS,
    REJECTED,
    CANCELLED
}

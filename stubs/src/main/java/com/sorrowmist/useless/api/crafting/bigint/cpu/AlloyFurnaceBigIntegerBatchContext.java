// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerBatchContext: one
// admitted batch as a CPU adapter sees it.
package com.sorrowmist.useless.api.crafting.bigint.cpu;

import appeng.api.crafting.IPatternDetails;

import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerOutput;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

public record AlloyFurnaceBigIntegerBatchContext(UUID batchId, String machineIdentity, IPatternDetails pattern,
        BigInteger acceptedCount, List<AlloyFurnaceBigIntegerOutput> plannedOutputs, Object cpuToken) {
}

// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuAdapter: a
// crafting CPU's side of the furnaces' BigInteger batches.
package com.sorrowmist.useless.api.crafting.bigint.cpu;

import appeng.api.stacks.AEKey;

import com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerOutput;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public interface AlloyFurnaceBigIntegerCpuAdapter {
    ResourceLocation id();

    void onBatchAdmitted(AlloyFurnaceBigIntegerBatchContext context);

    /** What the CPU takes of the finished outputs; the furnace puts the rest into its grid's storage. */
    Map<AEKey, BigInteger> claimOutputs(AlloyFurnaceBigIntegerBatchContext context,
            List<AlloyFurnaceBigIntegerOutput> availableOutputs);

    void onBatchOutputs(AlloyFurnaceBigIntegerBatchContext context, List<AlloyFurnaceBigIntegerOutput> actualOutputs);

    void onBatchFinished(AlloyFurnaceBigIntegerBatchContext context, AlloyFurnaceBigIntegerBatchResult result);
}

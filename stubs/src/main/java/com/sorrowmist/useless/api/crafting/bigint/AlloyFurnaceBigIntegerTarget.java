// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.AlloyFurnaceBigIntegerTarget: a furnace on a
// grid that takes whole BigInteger batches.
package com.sorrowmist.useless.api.crafting.bigint;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuBinding;

import java.math.BigInteger;

import org.jetbrains.annotations.Nullable;

public interface AlloyFurnaceBigIntegerTarget {
    /** "dimension@x,y,z" of the furnace's core. */
    String machineIdentity();

    boolean isThrottled();

    @Nullable
    AlloyFurnaceBigIntegerCapacity capacity(IPatternDetails pattern, KeyCounter[] unitPrototype, BigInteger requested);

    @Nullable
    AlloyFurnaceBigIntegerBatch admit(IPatternDetails pattern, KeyCounter[] unitPrototype, BigInteger requested,
            AlloyFurnaceBigIntegerCpuBinding binding);
}

// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuBinding: the
// CPU adapter a batch reports to, and the CPU's token for the batch.
package com.sorrowmist.useless.api.crafting.bigint.cpu;

import net.minecraft.resources.ResourceLocation;

public record AlloyFurnaceBigIntegerCpuBinding(ResourceLocation adapterId, Object cpuToken) {
}

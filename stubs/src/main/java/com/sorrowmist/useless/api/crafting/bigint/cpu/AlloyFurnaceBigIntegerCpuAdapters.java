// Stand-in for Useless Mod's com.sorrowmist.useless.api.crafting.bigint.cpu.AlloyFurnaceBigIntegerCpuAdapters: the
// registered CPU adapters by id.
package com.sorrowmist.useless.api.crafting.bigint.cpu;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class AlloyFurnaceBigIntegerCpuAdapters {
    private static final Map<ResourceLocation, AlloyFurnaceBigIntegerCpuAdapter> ADAPTERS = new ConcurrentHashMap<>();

    private AlloyFurnaceBigIntegerCpuAdapters() {}

    public static void register(ResourceLocation id, AlloyFurnaceBigIntegerCpuAdapter adapter) {
        ADAPTERS.put(id, adapter);
    }

    public static @Nullable AlloyFurnaceBigIntegerCpuAdapter get(ResourceLocation id) {
        return ADAPTERS.get(id);
    }
}

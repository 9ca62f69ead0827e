// Stand-in for NeoForge's net.neoforged.neoforge.fluids.crafting.FluidIngredient: the fluids an input accepts,
// written in data as {"fluid": id} or a list of those (the stand-in has no fluid tags).
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Unlike NeoForge's FluidIngredient, which is a predicate that tests fluid stacks, this one only
 * lists its fluids.
 */
public final class FluidIngredient {
    public static final Codec<FluidIngredient> CODEC = Codec.of(new Codec.Encode<>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, FluidIngredient ingredient) {
            List<T> values = ingredient.fluids.stream().map(fluid -> ops.createMap(Map.of("fluid",
                    ops.createString(BuiltInRegistries.FLUID.getKey(fluid).toString())))).toList();
            return DataResult.success(values.size() == 1 ? values.getFirst() : ops.createList(values));
        }
    }, new Codec.Decode<>() {
        @Override
        public <T> DataResult<FluidIngredient> decode(DynamicOps<T> ops, T input) {
            List<Fluid> fluids = new ArrayList<>();
            for (T value : ops.getList(input).result().orElse(List.of(input))) {
                T fluid = ops.getMap(value).result().map(map -> map.get("fluid")).orElse(null);
                ResourceLocation id = fluid == null ? null : ops.getStringValue(fluid).result().map(ResourceLocation::tryParse).orElse(null);
                if (id == null || !BuiltInRegistries.FLUID.containsKey(id)) return DataResult.error(() -> "Unknown fluid ingredient " + value);
                fluids.add(BuiltInRegistries.FLUID.get(id));
            }
            return DataResult.success(new FluidIngredient(fluids));
        }
    });
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidIngredient> STREAM_CODEC = StreamCodec.of((buf, ingredient) -> {
        buf.writeVarInt(ingredient.fluids.size());
        ingredient.fluids.forEach(fluid -> buf.writeResourceLocation(BuiltInRegistries.FLUID.getKey(fluid)));
    }, buf -> {
        List<Fluid> fluids = new ArrayList<>();
        for (int i = buf.readVarInt(); i > 0; i--) fluids.add(BuiltInRegistries.FLUID.get(buf.readResourceLocation()));
        return new FluidIngredient(fluids);
    });

    private final List<Fluid> fluids;

    private FluidIngredient(List<Fluid> fluids) {
        this.fluids = List.copyOf(fluids);
    }

    /** One bucket of each accepted fluid, as NeoForge lists them. */
    public FluidStack[] getStacks() {
        return fluids.stream().filter(fluid -> fluid != Fluids.EMPTY).map(fluid -> new FluidStack(fluid, 1000)).toArray(FluidStack[]::new);
    }
}

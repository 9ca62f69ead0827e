// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: a fluid and an amount in millibuckets, saved as
// {"id", "amount"}; the stand-in's fluid stacks carry no components.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);
    private static final Codec<Fluid> FLUID = ResourceLocation.CODEC.comapFlatMap(id -> BuiltInRegistries.FLUID.containsKey(id)
            && BuiltInRegistries.FLUID.get(id) != Fluids.EMPTY ? DataResult.success(BuiltInRegistries.FLUID.get(id))
            : DataResult.error(() -> "Unknown fluid " + id), BuiltInRegistries.FLUID::getKey);
    /**
     * Codec.INT lets a zero or negative amount decode, whereas NeoForge's codec requires a
     * positive amount.
     */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FLUID.fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount)).apply(instance, FluidStack::new));
    /**
     * The fluid travels as its resource location, whereas NeoForge's stream codec writes it as a
     * registry holder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = StreamCodec.of((buf, stack) -> {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
        buf.writeResourceLocation(BuiltInRegistries.FLUID.getKey(stack.fluid));
        buf.writeVarInt(stack.amount);
    }, buf -> new FluidStack(BuiltInRegistries.FLUID.get(buf.readResourceLocation()), buf.readVarInt()));

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid == null ? Fluids.EMPTY : fluid;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount);
    }

    @Override
    public String toString() {
        return getAmount() + " " + getFluid();
    }
}

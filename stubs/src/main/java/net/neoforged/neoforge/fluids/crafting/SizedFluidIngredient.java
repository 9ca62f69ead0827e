// Stand-in for NeoForge's net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient: a fluid ingredient with an
// amount, written nested as {"ingredient", "amount"}.
package net.neoforged.neoforge.fluids.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record SizedFluidIngredient(FluidIngredient ingredient, int amount) {
    /**
     * A zero or negative amount throws from the constructor here, whereas NeoForge's positive-int
     * field gives a decode error.
     */
    public static final Codec<SizedFluidIngredient> NESTED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FluidIngredient.CODEC.fieldOf("ingredient").forGetter(SizedFluidIngredient::ingredient),
            Codec.INT.optionalFieldOf("amount", 1000).forGetter(SizedFluidIngredient::amount))
            .apply(instance, SizedFluidIngredient::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, SizedFluidIngredient> STREAM_CODEC = StreamCodec.composite(
            FluidIngredient.STREAM_CODEC, SizedFluidIngredient::ingredient,
            ByteBufCodecs.VAR_INT.cast(), SizedFluidIngredient::amount, SizedFluidIngredient::new);

    public SizedFluidIngredient {
        if (amount <= 0) throw new IllegalArgumentException("Amount must be positive: " + amount);
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.common.crafting.SizedIngredient: an item ingredient with a count,
// written nested as {"ingredient", "count"}.
package net.neoforged.neoforge.common.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;

public record SizedIngredient(Ingredient ingredient, int count) {
    /**
     * Count is read as any int, so zero or less throws from the constructor, where NeoForge's
     * codec rejects it as a decode error.
     */
    public static final Codec<SizedIngredient> NESTED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Ingredient.CODEC.fieldOf("ingredient").forGetter(SizedIngredient::ingredient),
            Codec.INT.optionalFieldOf("count", 1).forGetter(SizedIngredient::count))
            .apply(instance, SizedIngredient::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, SizedIngredient> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, SizedIngredient::ingredient,
            ByteBufCodecs.VAR_INT.cast(), SizedIngredient::count, SizedIngredient::new);

    public SizedIngredient {
        if (count <= 0) throw new IllegalArgumentException("Count must be positive: " + count);
    }
}

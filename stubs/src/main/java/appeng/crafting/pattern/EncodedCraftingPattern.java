// Stand-in for AE2's appeng.crafting.pattern.EncodedCraftingPattern: the data component of an encoded crafting
// pattern: the items of its grid (one a slot) and the stack it makes.
package appeng.crafting.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Only item keys and a count; AE2's own component also stores the recipe id and substitution
 * flags.
 */
public record EncodedCraftingPattern(List<AEItemKey> inputs, AEItemKey result, int resultCount) {
    private static final Codec<AEItemKey> ITEM_KEY = AEKey.CODEC.comapFlatMap(key -> key instanceof AEItemKey item
            ? DataResult.success(item) : DataResult.error(() -> "Not an item: " + key), key -> key);
    private static final StreamCodec<RegistryFriendlyByteBuf, AEItemKey> ITEM_KEY_STREAM = AEKey.STREAM_CODEC
            .map(key -> (AEItemKey) key, key -> key);

    public static final Codec<EncodedCraftingPattern> CODEC = RecordCodecBuilder.create(builder -> builder.group(
            ITEM_KEY.listOf().fieldOf("inputs").forGetter(EncodedCraftingPattern::inputs),
            ITEM_KEY.fieldOf("result").forGetter(EncodedCraftingPattern::result),
            Codec.INT.fieldOf("count").forGetter(EncodedCraftingPattern::resultCount)).apply(builder, EncodedCraftingPattern::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedCraftingPattern> STREAM_CODEC = StreamCodec.composite(
            ITEM_KEY_STREAM.apply(ByteBufCodecs.list()), EncodedCraftingPattern::inputs,
            ITEM_KEY_STREAM, EncodedCraftingPattern::result,
            ByteBufCodecs.VAR_INT, EncodedCraftingPattern::resultCount,
            EncodedCraftingPattern::new);

    public EncodedCraftingPattern {
        inputs = List.copyOf(inputs);
    }
}

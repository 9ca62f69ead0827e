/*
 * Holds an encoded pattern's input and output stacks and defines how they are saved and synced: a
 * codec for persistent data and a stream codec for network buffers, both built from a per-stack
 * codec of key and amount. CustomPatternItem.encode stores a value of this record as an item
 * component, and decode reads it back and refuses it when either list is empty.
 */
package git.chexson.chexsonsaeutils.crafting.custompattern;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * What a custom pattern item carries: the stacks a firing takes and the stacks it gives, in the order they were
 * encoded.
 */
public record EncodedCustomPattern(List<GenericStack> inputs, List<GenericStack> outputs) {
    /**
     * Saved form of one stack: an object holding the key, through AE2's key codec, under "what"
     * and the amount as a long under "amount".
     */
    private static final Codec<GenericStack> STACK_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            AEKey.CODEC.fieldOf("what").forGetter(GenericStack::what),
            Codec.LONG.fieldOf("amount").forGetter(GenericStack::amount)).apply(instance, GenericStack::new));
    /**
     * Network form of one stack: the key through AE2's stream codec, then the amount as a
     * variable-length long, so small amounts take few bytes.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, GenericStack> STACK_STREAM_CODEC = StreamCodec.composite(
            AEKey.STREAM_CODEC, GenericStack::what, ByteBufCodecs.VAR_LONG, GenericStack::amount, GenericStack::new);

    public static final Codec<EncodedCustomPattern> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            STACK_CODEC.listOf().fieldOf("inputs").forGetter(EncodedCustomPattern::inputs),
            STACK_CODEC.listOf().fieldOf("outputs").forGetter(EncodedCustomPattern::outputs)).apply(instance, EncodedCustomPattern::new));
    /**
     * Both lists are written length-prefixed, inputs before outputs; writing and reading share
     * this one order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedCustomPattern> STREAM_CODEC = StreamCodec.composite(
            STACK_STREAM_CODEC.apply(ByteBufCodecs.list()), EncodedCustomPattern::inputs,
            STACK_STREAM_CODEC.apply(ByteBufCodecs.list()), EncodedCustomPattern::outputs,
            EncodedCustomPattern::new);

    /**
     * List.copyOf keeps later changes to the caller's lists out of the pattern, and it throws
     * NullPointerException for a null list or a null stack.
     */
    public EncodedCustomPattern {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }
}

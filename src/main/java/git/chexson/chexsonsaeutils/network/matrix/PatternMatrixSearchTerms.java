/*
 * Collects searchable text for one crafting pattern. inputs holds terms for every possible stack
 * of every input, and outputs holds terms for every output stack. Each stack's key contributes its
 * display name and a literal of its toString(). LinkedHashSets drop duplicates and keep first-seen
 * order. The record is immutable and is sent as two Component lists.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record PatternMatrixSearchTerms(List<Component> inputs, List<Component> outputs) {
    public static final PatternMatrixSearchTerms EMPTY =
        new PatternMatrixSearchTerms(List.of(), List.of());

    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixSearchTerms> STREAM_CODEC =
        StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list()), PatternMatrixSearchTerms::inputs,
            ComponentSerialization.STREAM_CODEC.apply(ByteBufCodecs.list()), PatternMatrixSearchTerms::outputs,
            PatternMatrixSearchTerms::new);

    /**
     * List.copyOf makes both lists unmodifiable and throws on a null list or null element,
     * including for lists decoded from the network.
     */
    public PatternMatrixSearchTerms {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    public static PatternMatrixSearchTerms from(IPatternDetails pattern) {
        // A null pattern maps to the shared EMPTY instance rather than a new empty record.
        if (pattern == null) {
            return EMPTY;
        }

        Set<Component> inputs = new LinkedHashSet<>();
        Set<Component> outputs = new LinkedHashSet<>();
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            // Every alternative of an input is added. An input accepting either of two items
            // therefore contributes both items' terms.
            for (GenericStack stack : input.getPossibleInputs()) {
                add(inputs, stack);
            }
        }
        for (GenericStack stack : pattern.getOutputs()) {
            add(outputs, stack);
        }
        return new PatternMatrixSearchTerms(List.copyOf(inputs), List.copyOf(outputs));
    }

    private static void add(Set<Component> terms, GenericStack stack) {
        // Null stacks or stacks without a key add nothing.
        if (stack == null || stack.what() == null) {
            return;
        }
        // Deduplication relies on Component equality. Two inputs that share one key add its two
        // terms once, not four times.
        terms.add(stack.what().getDisplayName());
        terms.add(Component.literal(stack.what().toString()));
    }
}

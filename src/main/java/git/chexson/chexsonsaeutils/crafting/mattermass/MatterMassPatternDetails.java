/*
 * Turns the matter mass component on a pattern item key into AE2 pattern details, and writes that
 * component onto stacks. The constructor reads the component, merges the sparse input and output
 * slots by key, and wraps each merged input as a one-key input whose multiplier is its amount.
 * Empty slots and non-positive amounts drop out while merging, so a pattern whose slots hold
 * nothing else is refused. Details compare by their definition key alone.
 */
package git.chexson.chexsonsaeutils.crafting.mattermass;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsTooltip;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A decoded matter mass pattern: the inputs and outputs of its stack's encoded slots, with equal keys added together
 * (the slots and the mass's UUID stay on the stack). A key that encodes no pattern, or one without inputs or outputs,
 * is refused.
 */
public final class MatterMassPatternDetails implements IPatternDetails {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    /**
     * Throws IllegalArgumentException when the key carries no component, or when merging leaves no
     * input or no output; the input check runs before the output check.
     */
    public MatterMassPatternDetails(AEItemKey definition) {
        this.definition = definition;
        EncodedMatterMassPattern encoded = definition.get(MatterMassPatternRegistration.ENCODED_MATTER_MASS_PATTERN.get());
        if (encoded == null) {
            throw new IllegalArgumentException("Not an encoded matter mass pattern: " + definition);
        }
        // Each merged stack becomes one input, so the inputs keep the order in which their keys
        // first appear in the slots.
        this.inputs = condense(encoded.sparseInputs()).stream().map(Input::new).toArray(IInput[]::new);
        this.outputs = condense(encoded.sparseOutputs());
        if (inputs.length == 0) {
            throw new IllegalArgumentException("A matter mass pattern needs an input");
        }
        if (outputs.isEmpty()) {
            throw new IllegalArgumentException("A matter mass pattern needs an output");
        }
    }

    /**
     * Writes the slots and the mass's UUID onto a pattern stack.
     */
    public static void encode(ItemStack stack, List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs,
            UUID massUuid) {
        // Replaces any component already on the stack; the record copies both slot lists and keeps
        // their null entries.
        stack.set(MatterMassPatternRegistration.ENCODED_MATTER_MASS_PATTERN.get(),
                new EncodedMatterMassPattern(sparseInputs, sparseOutputs, massUuid));
    }

    /**
     * What a stack that does not decode still shows: the slots it encodes, if it encodes any.
     */
    public static @Nullable PatternDetailsTooltip getInvalidPatternTooltip(ItemStack stack, Level level,
            @Nullable Exception cause, TooltipFlag flags) {
        // Nothing is merged here, unlike in the constructor: each non-null slot is listed on its
        // own, so two slots of one key show twice.
        EncodedMatterMassPattern encoded = stack.get(MatterMassPatternRegistration.ENCODED_MATTER_MASS_PATTERN.get());
        if (encoded == null) {
            return null;
        }
        PatternDetailsTooltip tooltip = new PatternDetailsTooltip();
        encoded.sparseInputs().stream().filter(Objects::nonNull).forEach(tooltip::addInput);
        encoded.sparseOutputs().stream().filter(Objects::nonNull).forEach(tooltip::addOutput);
        return tooltip;
    }

    /**
     * Sums the amounts per key in first-seen order, skipping null slots and non-positive amounts;
     * for example, slots [A×2, null, A×3, B×0] give [A×5].
     */
    private static List<GenericStack> condense(List<GenericStack> sparse) {
        Map<AEKey, Long> amounts = new LinkedHashMap<>();
        for (GenericStack stack : sparse) {
            if (stack != null && stack.amount() > 0) {
                amounts.merge(stack.what(), stack.amount(), Long::sum);
            }
        }
        List<GenericStack> stacks = new ArrayList<>();
        amounts.forEach((what, amount) -> stacks.add(new GenericStack(what, amount)));
        return stacks;
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash follow the definition key only, so two instances decoded from the same
        // key are equal.
        return o instanceof MatterMassPatternDetails other && other.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    private record Input(GenericStack stack) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            // Offers one unit of the key and carries the slot's amount in getMultiplier instead: a
            // merged A×5 gives 1 A with multiplier 5.
            return new GenericStack[] {new GenericStack(stack.what(), 1)};
        }

        @Override
        public long getMultiplier() {
            return stack.amount();
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            // Only the exact key is accepted; no other key can stand in for it.
            return input.equals(stack.what());
        }

        @Override
        public @Nullable AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}

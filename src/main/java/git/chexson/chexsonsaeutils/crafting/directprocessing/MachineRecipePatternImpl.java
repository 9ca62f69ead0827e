/*
 * Wraps an AE2 pattern and narrows its multi-option input slots to the options that at least one
 * recipe signature accepts. Acceptance is tested by asking
 * DirectProcessingStackSupport.patternInputs for a non-empty result. Outputs, definition, tooltip
 * and external push support come from the wrapped pattern, and equality depends only on the
 * definition.
 */
package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsTooltip;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

final class MachineRecipePatternImpl implements IPatternDetails {
    private final IPatternDetails pattern;
    private final IInput[] inputs;

    private MachineRecipePatternImpl(IPatternDetails pattern, IInput[] inputs) {
        this.pattern = pattern;
        this.inputs = inputs;
    }

    /**
     * Single-option slots are kept as they are and never tested. If a slot offers 3 options and 2
     * are accepted, changed becomes true and a wrapper is returned; if no slot loses an option,
     * the original pattern is returned unchanged.
     */
    static IPatternDetails restrict(IPatternDetails pattern, List<RecipeSignature> signatures) {
        var input = pattern.getInputs();
        var result = new IInput[input.length];
        boolean changed = false;
        for (int slot = 0; slot < input.length; slot++) {
            var options = input[slot].getPossibleInputs();
            if (options.length == 1) {
                result[slot] = input[slot];
                continue;
            }
            var accepted = new ArrayList<GenericStack>();
            for (var option : options) {
                for (var signature : signatures) {
                    if (!DirectProcessingStackSupport.patternInputs(pattern, signature, slot, option.what()).isEmpty()) {
                        accepted.add(option);
                        break;
                    }
                }
            }
            // A slot where no option suits any signature rejects the match; an empty signature
            // list therefore fails on any multi-option slot.
            if (accepted.isEmpty()) {
                throw new IllegalArgumentException("Matched recipe has no input for slot " + slot);
            }
            changed |= accepted.size() != input[slot].getPossibleInputs().length;
            result[slot] = new Input(input[slot], List.copyOf(accepted));
        }
        return changed ? new MachineRecipePatternImpl(pattern, result) : pattern;
    }

    @Override
    public AEItemKey getDefinition() {
        return pattern.getDefinition();
    }

    @Override
    public IInput[] getInputs() {
        // Returns a copy so callers cannot replace the wrapper's slots.
        return inputs.clone();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return pattern.getOutputs();
    }

    @Override
    public boolean supportsPushInputsToExternalInventory() {
        return pattern.supportsPushInputsToExternalInventory();
    }

    @Override
    public void pushInputsToExternalInventory(KeyCounter[] inputHolder, PatternInputSink inputSink) {
        // Uses the interface's default push instead of the wrapped pattern's own implementation.
        IPatternDetails.super.pushInputsToExternalInventory(inputHolder, inputSink);
    }

    @Override
    public PatternDetailsTooltip getTooltip(Level level, TooltipFlag flags) {
        return pattern.getTooltip(level, flags);
    }

    /**
     * A wrapper compares equal only to another wrapper with the same definition, whatever inputs
     * each kept.
     */
    @Override
    public int hashCode() {
        return getDefinition().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || other instanceof MachineRecipePatternImpl matched
                && getDefinition().equals(matched.getDefinition());
    }

    /**
     * A slot limited to the accepted options; the multiplier and remaining key still come from the
     * original input.
     */
    private record Input(IInput original, List<GenericStack> options) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return options.toArray(GenericStack[]::new);
        }

        @Override
        public long getMultiplier() {
            return original.getMultiplier();
        }

        @Override
        public boolean isValid(AEKey key, Level level) {
            // A key must match one of the kept options and also pass the original input's own
            // validity check.
            return options.stream().anyMatch(key::matches) && original.isValid(key, level);
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            return original.getRemainingKey(template);
        }
    }
}

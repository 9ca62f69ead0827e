// Stand-in for AE2's appeng.api.crafting.IPatternDetails: a decoded pattern, its inputs and outputs.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.List;

import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IPatternDetails {
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    default GenericStack getPrimaryOutput() {
        return getOutputs().getFirst();
    }

    default boolean supportsPushInputsToExternalInventory() {
        return true;
    }

    default void pushInputsToExternalInventory(KeyCounter[] inputHolder, PatternInputSink inputSink) {
        for (KeyCounter inputList : inputHolder) {
            for (var input : inputList) inputSink.pushInput(input.getKey(), input.getLongValue());
        }
    }

    /** Lists each input's first option, times its multiplier, then the outputs. */
    default PatternDetailsTooltip getTooltip(Level level, TooltipFlag flags) {
        PatternDetailsTooltip tooltip = new PatternDetailsTooltip();
        for (IInput input : getInputs()) {
            GenericStack first = input.getPossibleInputs()[0];
            tooltip.addInput(new GenericStack(first.what(), first.amount() * input.getMultiplier()));
        }
        getOutputs().forEach(tooltip::addOutput);
        return tooltip;
    }

    @FunctionalInterface
    interface PatternInputSink {
        void pushInput(AEKey key, long amount);
    }

    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        boolean isValid(AEKey input, Level level);

        @Nullable AEKey getRemainingKey(AEKey template);
    }
}

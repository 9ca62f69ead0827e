// Stand-in for Useless Mod's com.sorrowmist.useless.content.machines.advanced_alloy_furnace.ae.SmartDoublingPatterns:
// scales a pattern so that one push to the advanced alloy furnace runs many firings.
package com.sorrowmist.useless.content.machines.advanced_alloy_furnace.ae;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class SmartDoublingPatterns {
    private SmartDoublingPatterns() {}

    /** The pattern a scaled one was made from; any other pattern is its own. */
    public static IPatternDetails unwrap(IPatternDetails pattern) {
        return pattern instanceof ScaledProcessingPattern scaled ? scaled.original() : pattern;
    }

    /** The largest multiplier that keeps every amount of one push within a long. */
    public static long maximumSafeMultiplier(IPatternDetails pattern) {
        long largest = 1;
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            for (GenericStack option : input.getPossibleInputs()) {
                largest = Math.max(largest, Math.multiplyExact(option.amount(), input.getMultiplier()));
            }
        }
        for (GenericStack output : pattern.getOutputs()) largest = Math.max(largest, output.amount());
        return Long.MAX_VALUE / largest;
    }

    /** The pattern whose one firing is {@code multiplier} firings of the given one. */
    public static IPatternDetails scale(IPatternDetails pattern, long multiplier) {
        IPatternDetails original = unwrap(pattern);
        long factor = Math.multiplyExact(multiplier, pattern instanceof ScaledProcessingPattern scaled ? scaled.multiplier() : 1);
        if (factor <= 0 || factor > maximumSafeMultiplier(original)) {
            throw new IllegalArgumentException("Pattern cannot be scaled by " + factor);
        }
        return new ScaledProcessingPattern(original, factor);
    }

    /** A processing pattern scaled by a multiplier: the same definition, every amount times the multiplier. */
    public record ScaledProcessingPattern(IPatternDetails original, long multiplier) implements IPatternDetails {
        @Override
        public AEItemKey getDefinition() {
            return original.getDefinition();
        }

        @Override
        public IInput[] getInputs() {
            return Arrays.stream(original.getInputs()).map(input -> new IInput() {
                @Override
                public GenericStack[] getPossibleInputs() {
                    return input.getPossibleInputs();
                }

                @Override
                public long getMultiplier() {
                    return input.getMultiplier() * multiplier;
                }

                @Override
                public boolean isValid(AEKey key, Level level) {
                    return input.isValid(key, level);
                }

                @Override
                public @Nullable AEKey getRemainingKey(AEKey template) {
                    return input.getRemainingKey(template);
                }
            }).toArray(IInput[]::new);
        }

        @Override
        public List<GenericStack> getOutputs() {
            return original.getOutputs().stream().map(output -> new GenericStack(output.what(), output.amount() * multiplier)).toList();
        }
    }
}

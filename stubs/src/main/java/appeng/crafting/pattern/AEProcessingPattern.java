// Stand-in for AE2's appeng.crafting.pattern.AEProcessingPattern: a decoded processing pattern: one input per filled
// input slot, the filled output slots as outputs. Mixins are not applied to the stand-ins, so it carries what the mod's
// ProcessingPatternReplacementMixin adds: it is a ReplacementAwarePattern whose hints the mod reads from its stack.
// Patterns are equal when their encoded stacks are.
package appeng.crafting.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import git.chexson.chexsonsaeutils.pattern.replacement.ProcessingPatternReplacementPersistence;
import git.chexson.chexsonsaeutils.pattern.replacement.ReplacementAwarePattern;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class AEProcessingPattern implements ReplacementAwarePattern {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public AEProcessingPattern(AEItemKey definition, EncodedProcessingPattern encoded) {
        this.definition = definition;
        this.inputs = encoded.sparseInputs().stream().filter(Objects::nonNull).map(Input::new).toArray(IInput[]::new);
        this.outputs = encoded.sparseOutputs().stream().filter(Objects::nonNull).toList();
        if (outputs.isEmpty()) throw new IllegalArgumentException("A processing pattern needs an output");
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public IInput[] getInputs() {
        return inputs.clone();
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    @Override
    public Map<AEKey, Component> inputReplacementHints() {
        return new ProcessingPatternReplacementPersistence().inputReplacementHints(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AEProcessingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    private record Input(GenericStack stack) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[] {stack};
        }

        @Override
        public long getMultiplier() {
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return stack.what().equals(input);
        }

        @Override
        public @Nullable AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}

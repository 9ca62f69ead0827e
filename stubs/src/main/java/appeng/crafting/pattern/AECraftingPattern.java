// Stand-in for AE2's appeng.crafting.pattern.AECraftingPattern: a decoded crafting pattern: one input of one item per
// filled grid slot, what is left of each (its crafting remainder), and the stack it makes. Patterns are equal when
// their encoded stacks are.
package appeng.crafting.pattern;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class AECraftingPattern implements IMolecularAssemblerSupportedPattern {
    private final AEItemKey definition;
    private final IInput[] inputs;
    private final List<GenericStack> outputs;

    public AECraftingPattern(AEItemKey definition, EncodedCraftingPattern encoded) {
        this.definition = definition;
        this.inputs = encoded.inputs().stream().map(Input::new).toArray(IInput[]::new);
        // The output is the encoded stack as is; AE2's own pattern looks up its recipe and rejects
        // it when the result no longer matches.
        this.outputs = List.of(new GenericStack(encoded.result(), encoded.resultCount()));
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
    public boolean equals(Object other) {
        return other instanceof AECraftingPattern pattern && pattern.definition.equals(definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    private record Input(AEItemKey item) implements IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            // Only the encoded item; AE2 also offers substitutes when the pattern allows
            // substitution.
            return new GenericStack[] {new GenericStack(item, 1)};
        }

        @Override
        public long getMultiplier() {
            return 1;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return item.equals(input);
        }

        @Override
        public @Nullable AEKey getRemainingKey(AEKey template) {
            Item remainder = template instanceof AEItemKey key ? key.getItem().getCraftingRemainingItem() : null;
            return remainder == null ? null : AEItemKey.of(remainder);
        }
    }
}

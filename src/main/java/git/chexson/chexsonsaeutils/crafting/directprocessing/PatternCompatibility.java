package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.world.level.Level;

/**
 * A pattern the machine offers and the signatures a push of it may run as, tried in order.
 */
public record PatternCompatibility(IPatternDetails pattern, List<RecipeSignature> signatures) {
    public PatternCompatibility {
        signatures = List.copyOf(signatures);
    }

    /**
     * The processing pattern of one indexed recipe: a slot per recipe input offering its options, narrowed to the
     * options some of the given signatures use.
     */
    public static PatternCompatibility forRecipe(AEItemKey definition, RecipeShape shape, List<RecipeSignature> signatures) {
        IPatternDetails.IInput[] inputs = shape.inputs().stream().map(ShapeInput::new).toArray(IPatternDetails.IInput[]::new);
        IPatternDetails pattern = new ShapePattern(definition, inputs, shape.outputs());
        return new PatternCompatibility(MachineRecipePatternImpl.restrict(pattern, signatures), signatures);
    }

    private record ShapePattern(AEItemKey getDefinition, IPatternDetails.IInput[] inputs, List<GenericStack> getOutputs)
            implements IPatternDetails {
        @Override
        public IInput[] getInputs() {
            return inputs.clone();
        }

        // Patterns of the same recipe on the same machine are one pattern, however often the index is rebuilt.
        @Override
        public boolean equals(Object other) {
            return other instanceof ShapePattern pattern && getDefinition.equals(pattern.getDefinition);
        }

        @Override
        public int hashCode() {
            return getDefinition.hashCode();
        }
    }

    private record ShapeInput(List<GenericStack> options) implements IPatternDetails.IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return options.toArray(GenericStack[]::new);
        }

        @Override
        public long getMultiplier() {
            return 1L;
        }

        @Override
        public boolean isValid(AEKey input, Level level) {
            return options.stream().anyMatch(option -> option.what().equals(input));
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}

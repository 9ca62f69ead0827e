package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.GenericStack;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One concrete variant of a recipe: exact inputs and outputs of a single execution. The machine is null when the
 * signature describes only inputs and outputs, as pack recipes and imported signatures do. Compared by value.
 */
public record RecipeSignature(@Nullable MachineIdentity machine, List<RecipeSignatureInput> inputs, List<GenericStack> outputs) {
    public RecipeSignature {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    /**
     * Whether both describe the same inputs and outputs, whichever machine each names.
     */
    public boolean sameShape(RecipeSignature other) {
        return DirectProcessingStackSupport.signatureInputAmounts(inputs).equals(DirectProcessingStackSupport.signatureInputAmounts(other.inputs))
                && DirectProcessingStackSupport.stacksEqual(outputs, other.outputs);
    }
}

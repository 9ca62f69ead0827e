package git.chexson.chexsonsaeutils.crafting.directprocessing;

import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * A recipe as read for a machine: per input slot the stacks it accepts (each with its amount), and the outputs of
 * one execution.
 */
public record RecipeShape(List<List<GenericStack>> inputs, List<GenericStack> outputs) {
    /**
     * Same cap as pack recipes: the product of the slots' option counts.
     */
    private static final int MAX_INPUT_COMBINATIONS = 256;

    public RecipeShape {
        inputs = inputs.stream().map(List::copyOf).toList();
        outputs = List.copyOf(outputs);
        if (inputs.isEmpty() || inputs.stream().anyMatch(List::isEmpty) || outputs.isEmpty()) {
            throw new IllegalArgumentException("A recipe shape needs inputs with options and outputs");
        }
    }

    /**
     * One signature per choice of an option in each slot, in slot order. Throws IllegalArgumentException past 256
     * choices.
     */
    public Set<RecipeSignature> signatures(@Nullable MachineIdentity machine) {
        long combinations = 1L;
        for (List<GenericStack> options : inputs) {
            combinations *= options.size();
            if (combinations > MAX_INPUT_COMBINATIONS) {
                throw new IllegalArgumentException("Recipe input combinations exceed " + MAX_INPUT_COMBINATIONS);
            }
        }
        List<List<RecipeSignatureInput>> chosen = List.of(List.of());
        for (List<GenericStack> options : inputs) {
            List<List<RecipeSignatureInput>> next = new ArrayList<>();
            for (List<RecipeSignatureInput> prefix : chosen) {
                for (GenericStack option : options) {
                    List<RecipeSignatureInput> extended = new ArrayList<>(prefix);
                    extended.add(new RecipeSignatureInput(option.what(), option.amount()));
                    next.add(extended);
                }
            }
            chosen = next;
        }
        Set<RecipeSignature> signatures = new LinkedHashSet<>();
        for (List<RecipeSignatureInput> inputsOfOne : chosen) {
            signatures.add(new RecipeSignature(machine, inputsOfOne, outputs));
        }
        return signatures;
    }

    /**
     * The shape of a single signature: one option per slot.
     */
    public static RecipeShape of(RecipeSignature signature) {
        return new RecipeShape(DirectProcessingStackSupport.toGenericStacks(signature.inputs()).stream().map(List::of).toList(),
                signature.outputs());
    }
}

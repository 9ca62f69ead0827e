// Stand-in for AE2's appeng.api.crafting.PatternDetailsTooltip: the inputs and outputs a pattern's tooltip lists.
package appeng.api.crafting;

import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only inputs and outputs, unlike AE2, whose tooltip also carries an output label and extra
 * properties.
 */
public class PatternDetailsTooltip {
    private final List<GenericStack> inputs = new ArrayList<>();
    private final List<GenericStack> outputs = new ArrayList<>();

    public void addInput(GenericStack stack) {
        inputs.add(stack);
    }

    public void addOutput(GenericStack stack) {
        outputs.add(stack);
    }

    public List<GenericStack> getInputs() {
        return List.copyOf(inputs);
    }

    public List<GenericStack> getOutputs() {
        return List.copyOf(outputs);
    }
}

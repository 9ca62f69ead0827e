/*
 * Three search scopes: INPUT_OUTPUT counts as both inputs and outputs, and next() cycles through
 * the modes in declaration order.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

public enum PatternSearchMode {
    INPUT,
    OUTPUT,
    INPUT_OUTPUT;

    public boolean includesInputs() {
        return this != OUTPUT;
    }

    public boolean includesOutputs() {
        return this != INPUT;
    }

    public PatternSearchMode next() {
        // For example, OUTPUT has ordinal 1, so next gives INPUT_OUTPUT, and INPUT_OUTPUT at
        // ordinal 2 wraps to 0, which is INPUT.
        return values()[(ordinal() + 1) % values().length];
    }
}

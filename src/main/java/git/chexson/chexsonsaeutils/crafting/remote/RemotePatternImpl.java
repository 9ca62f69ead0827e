/*
 * A pattern with no inputs whose single output is one unit of the target key, identified only by
 * its definition item key.
 */
package git.chexson.chexsonsaeutils.crafting.remote;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.Objects;

/** 跨网样板实现：没有输入，输出为一份目标键；相等性只看定义。 */
public final class RemotePatternImpl implements RemotePattern {
    /**
     * One shared empty array is returned to every caller.
     */
    private static final IPatternDetails.IInput[] INPUTS = new IPatternDetails.IInput[0];

    private final AEItemKey definition;
    private final AEKey output;
    private final List<GenericStack> outputs;

    public RemotePatternImpl(AEItemKey definition, AEKey output) {
        this.definition = Objects.requireNonNull(definition);
        this.output = Objects.requireNonNull(output);
        // Amount 1 means each run yields one unit, so in RemoteDemand run counts equal the
        // demanded units.
        this.outputs = List.of(new GenericStack(output, 1));
    }

    @Override
    public AEItemKey getDefinition() {
        return definition;
    }

    @Override
    public AEKey output() {
        return output;
    }

    @Override
    public IInput[] getInputs() {
        return INPUTS;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return outputs;
    }

    @Override
    public boolean supportsPushInputsToExternalInventory() {
        return false;
    }

    @Override
    public boolean equals(Object other) {
        // Output is ignored here: two instances with equal definitions are equal even if built
        // with different output keys, and hashCode matches that.
        return other instanceof RemotePatternImpl pattern && definition.equals(pattern.definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }
}

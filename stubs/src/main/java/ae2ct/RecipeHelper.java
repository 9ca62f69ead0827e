// Stand-in for ae2ct's recipe helper: the crafting tree of a plan, which ae2ct keeps on AE2's plan summaries and
// sends with them. This mod reaches it only by reflection, so the stand-in's package just names the mod.
package ae2ct;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

public class RecipeHelper {
    private final @Nullable GenericStack output;
    private final List<GenericStack> steps;

    public RecipeHelper(@Nullable GenericStack output, List<GenericStack> steps) {
        this.output = output;
        this.steps = steps;
    }

    /** The crafted stacks of the tree. */
    public List<GenericStack> steps() {
        return steps;
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(output != null);
        if (output != null) writeStack(buffer, output);
        buffer.writeVarInt(steps.size());
        steps.forEach(step -> writeStack(buffer, step));
    }

    public static RecipeHelper read(RegistryFriendlyByteBuf buffer) {
        GenericStack output = buffer.readBoolean() ? readStack(buffer) : null;
        int count = buffer.readVarInt();
        List<GenericStack> steps = new ArrayList<>(count);
        for (int i = 0; i < count; i++) steps.add(readStack(buffer));
        return new RecipeHelper(output, steps);
    }

    private static void writeStack(RegistryFriendlyByteBuf buffer, GenericStack stack) {
        AEKey.writeKey(buffer, stack.what());
        buffer.writeVarLong(stack.amount());
    }

    private static GenericStack readStack(RegistryFriendlyByteBuf buffer) {
        return new GenericStack(AEKey.readKey(buffer), buffer.readVarLong());
    }
}

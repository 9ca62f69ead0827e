/*
 * Adapts a plain list of item stacks into a PatternMatrixClientView that the matrix UI can
 * display. Each update resizes the view to the list length and builds entries only for slots whose
 * stack differs from the view's stored real stack. Each entry uses the hover name and registry id
 * as both input and output search terms. Non-empty changed stacks are also applied as real stacks.
 * The same view instance is kept and returned on every call.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixEntry;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixRealStack;
import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixSearchTerms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class MachineMarkerClientView {
    private final PatternMatrixClientView view = new PatternMatrixClientView();

    public PatternMatrixClientView update(List<ItemStack> stacks) {
        view.resize(stacks.size());
        var entries = new ArrayList<PatternMatrixEntry>();
        var real = new ArrayList<PatternMatrixRealStack>();
        for (var slot = 0; slot < stacks.size(); ++slot) {
            var stack = stacks.get(slot);
            // Slots equal to the stored real stack are skipped, so only changed slots are sent.
            if (ItemStack.matches(view.realStackAt(slot), stack)) continue;
            // Empty stacks still yield an entry, but with no search terms and no real stack.
            List<Component> names = stack.isEmpty() ? List.of() : List.of(
                    stack.getHoverName(),
                    Component.literal(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            entries.add(new PatternMatrixEntry(
                    slot,
                    stack,
                    0,
                    0,
                    new PatternMatrixSearchTerms(names, names)));
            if (!stack.isEmpty()) {
                real.add(new PatternMatrixRealStack(slot, stack));
            }
        }
        view.apply(entries);
        view.applyRealStacks(real);
        return view;
    }
}

/*
 * A read-only client slot that shows one cell of a row's local inventory and also remembers the
 * cell's global matrix index.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import appeng.client.gui.me.common.ClientReadOnlySlot;
import appeng.crafting.pattern.EncodedPatternItem;
import appeng.util.inv.AppEngInternalInventory;

import net.minecraft.world.item.ItemStack;

public class AssemblerMatrixSlot extends ClientReadOnlySlot {
    private final AppEngInternalInventory machineInv;
    private final int machineInvSlot;
    private final int offset;

    public AssemblerMatrixSlot(AppEngInternalInventory machineInv, int machineInvSlot, int offset, int x, int y) {
        super(x, y);

        this.machineInv = machineInv;
        this.machineInvSlot = machineInvSlot;
        this.offset = offset;
    }

    /**
     * Global matrix index is the column in the row plus the row's offset; e.g. column 3 of a row
     * starting at 36 gives 39. Clicks and search highlights use this index.
     */
    public int getActuallySlot() {
        return machineInvSlot + offset;
    }

    @Override
    public ItemStack getItem() {
        return this.machineInv.getStackInSlot(machineInvSlot);
    }

    @Override
    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /**
     * Draws an encoded pattern as its output item. It falls back to the stored stack when that
     * stack is not a pattern or the pattern has no output.
     */
    public ItemStack getRenderStack() {
        var stack = getItem();
        if (!stack.isEmpty() && stack.getItem() instanceof EncodedPatternItem<?> patternItem) {
            var output = patternItem.getOutput(stack);
            if (!output.isEmpty()) {
                return output;
            }
        }
        return stack;
    }
}

/*
 * One row of the matrix: a run of consecutive global slots from offset, backed by its own small
 * inventory that the screen's cells read from.
 */
package git.chexson.chexsonsaeutils.client.gui.matrix;

import appeng.util.inv.AppEngInternalInventory;

import git.chexson.chexsonsaeutils.network.matrix.PatternMatrixClientView;

import net.minecraft.world.item.ItemStack;

public final class PatternRow {
    private final AppEngInternalInventory inventory;
    private final int offset;
    private final int slots;

    public PatternRow(int offset, int slots) {
        this.offset = offset;
        this.slots = slots;
        this.inventory = new AppEngInternalInventory(slots);
    }

    /**
     * Takes a global slot and writes to the matching local index; e.g. global 20 in a row at
     * offset 18 writes local slot 2.
     */
    public void setItemByInvSlot(int slot, ItemStack stack) {
        this.inventory.setItemDirect(slot - offset, stack);
    }

    /**
     * Copies the view's cell stacks for this row's global slots into the local inventory; the
     * screen calls this before building the row's cells.
     */
    public void syncFrom(PatternMatrixClientView view) {
        for (var col = 0; col < this.slots; ++col) {
            this.inventory.setItemDirect(col, view.cellStackAt(this.offset + col));
        }
    }

    /**
     * While filtering, a row is listed if any of its slots matched.
     */
    public boolean matchesSearch(PatternMatrixClientView view) {
        for (var col = 0; col < this.slots; ++col) {
            if (view.isMatched(this.offset + col)) return true;
        }
        return false;
    }

    /**
     * A row has content if any slot has a display stack; used to trim trailing empty rows.
     */
    public boolean hasContent(PatternMatrixClientView view) {
        for (var col = 0; col < this.slots; ++col) {
            if (view.hasDisplayStack(this.offset + col)) return true;
        }
        return false;
    }

    public AppEngInternalInventory inventory() {
        return this.inventory;
    }

    public int offset() {
        return this.offset;
    }

    public int slots() {
        return this.slots;
    }

    public int globalSlot(int col) {
        return this.offset + col;
    }
}

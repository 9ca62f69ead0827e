package git.chexson.chexsonsaeutils.crafting.solve;

import appeng.crafting.inv.ICraftingInventory;

/** Handle for repointing a simulation state at a different parent inventory. */
public interface FastSimStateParentAccess {

    /**
     * Repoints the state in place; no new state is built.
     */
    void chexsonsaeutils$setFastParent(ICraftingInventory parent);
}

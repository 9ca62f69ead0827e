package git.chexson.chexsonsaeutils.crafting.hostbatch;

import appeng.api.stacks.GenericStack;
import appeng.crafting.inv.ListCraftingInventory;

import java.util.List;

/**
 * One prepared batch of a pattern, ready to be handed over with {@link #push}.
 */
public interface PreparedBatch {
    /** Hand the batch over using the given crafting inventory. */
    boolean push(ListCraftingInventory craftingInventory);

    /** @return how many firings this batch represents */
    long craftCount();

    /** @return inputs counted for the batch's craft count */
    List<GenericStack> inputTotal();

    /** @return output stacks of the batch */
    List<GenericStack> outputs();

    /** @return remaining inputs of the batch */
    List<GenericStack> remainders();

    /** @return power consumed by the batch */
    double power();
}

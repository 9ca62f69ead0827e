// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.execution.ExecutingCraftingJob: the job an ECO CPU runs:
// its link, the order's output and exact amount, what it waits for and its time tracker.
package cn.dancingsnow.neoecoae.crafting.execution;

import appeng.api.stacks.AEKey;
import appeng.crafting.CraftingLink;
import appeng.crafting.inv.ListCraftingInventory;

import java.math.BigInteger;

public class ExecutingCraftingJob {
    private final CraftingLink link;
    private final AEKey output;
    private final BigInteger amount;
    private final boolean exactOrder;
    private final ListCraftingInventory waitingFor;
    private final ElapsedTimeTracker timeTracker;

    public ExecutingCraftingJob(CraftingLink link, AEKey output, BigInteger amount, boolean exactOrder,
            ListCraftingInventory waitingFor) {
        this.link = link;
        this.output = output;
        this.amount = amount;
        this.exactOrder = exactOrder;
        this.waitingFor = waitingFor;
        this.timeTracker = new ElapsedTimeTracker(exactOrder);
    }

    public CraftingLink getLink() {
        return link;
    }

    public AEKey getOutput() {
        return output;
    }

    /** The exact amount the job delivers. */
    public BigInteger getAmount() {
        return amount;
    }

    public boolean isExactOrder() {
        return exactOrder;
    }
}

// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU: the CPU of an ECO crafting
// system, a machine of its grid that AE2's crafting service lists. It takes one job at a time: a plan of NeoECOAE's
// big orders keeps its exact amount. It carries what this mod's NeoEcoWideCraftingCpuMixin adds to it for wide root
// jobs (submitting them as NeoECOAE big orders).
package cn.dancingsnow.neoecoae.crafting.execution;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingLink;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.crafting.inv.ListCraftingInventory;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;
import cn.dancingsnow.neoecoae.api.me.network.ECOCraftingNetworkSettings;

import git.chexson.chexsonsaeutils.crafting.contract.WideRootCraftingCpu;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoWideCraftingSubmission;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ECOCraftingCPU implements ICraftingCPU, WideRootCraftingCpu {
    private final Level level;
    private final long storage;
    private final IManagedGridNode node;
    private final ECOCraftingCPULogic logic = new ECOCraftingCPULogic(this);

    public ECOCraftingCPU(Level level, BlockPos pos, long storage) {
        this.level = level;
        this.storage = storage;
        this.node = GridHelper.createManagedNode(this, new IGridNodeListener<ECOCraftingCPU>() {});
        node.create(level, pos);
    }

    public IManagedGridNode getNode() {
        return node;
    }

    public @Nullable IGrid getGrid() {
        return node.getGrid();
    }

    public Level getLevel() {
        return level;
    }

    public ECOCraftingCPULogic getLogic() {
        return logic;
    }

    public IActionSource getActionSource() {
        return IActionSource.empty();
    }

    public void markDirty() {
    }

    /** Starts the plan; a big order's plan keeps its exact amount. */
    public ICraftingSubmitResult submitJob(ICraftingPlan plan) {
        if (isBusy()) return CraftingSubmitResult.CPU_BUSY;
        if (plan.simulation()) return CraftingSubmitResult.INCOMPLETE_PLAN;
        GenericStack output = plan.finalOutput();
        boolean exact = plan instanceof ECOBigOrderRequest.Plan;
        BigInteger amount = exact ? ((ECOBigOrderRequest.Plan) plan).request().amount() : BigInteger.valueOf(output.amount());
        var link = new CraftingLink(UUID.randomUUID(), logic::cancel);
        logic.start(new ExecutingCraftingJob(link, output.what(), amount, exact, new ListCraftingInventory(what -> markDirty())));
        return CraftingSubmitResult.successful(link);
    }

    @Override
    public boolean isBusy() {
        return logic.getJob() != null;
    }

    @Override
    public long getAvailableStorage() {
        return isBusy() ? 0 : storage;
    }

    @Override
    public int getCoProcessors() {
        return 0;
    }

    @Override
    public @Nullable Component getName() {
        return Component.literal("ECO crafting CPU");
    }

    @Override
    public CpuSelectionMode getSelectionMode() {
        return CpuSelectionMode.ANY;
    }

    @Override
    public boolean canSubmitWideJob(ICraftingPlan plan) {
        return ((ICraftingCPU) this).getAvailableStorage() > 0;
    }

    @Override
    public ICraftingSubmitResult submitWideJob(IGrid grid, ICraftingPlan plan, IActionSource source) {
        return NeoEcoWideCraftingSubmission.submit(plan, (ECOCraftingNetworkSettings) grid.getCraftingService(),
                plan0 -> grid.getCraftingService().submitJob(plan0, null, (ICraftingCPU) this, true, source));
    }
}

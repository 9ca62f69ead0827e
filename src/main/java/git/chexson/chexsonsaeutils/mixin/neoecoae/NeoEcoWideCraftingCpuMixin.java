/*
 * Makes NeoEco's ECO crafting CPU act as a wide root CPU and as a batch output receiver. Received
 * outputs are forwarded to the CPU's logic object. Wide jobs are handed to
 * NeoEcoWideCraftingSubmission, together with the grid's crafting service as NeoEco network
 * settings and a callback that submits each order plan to this same CPU.
 */
package git.chexson.chexsonsaeutils.mixin.neoecoae;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.api.me.network.ECOCraftingNetworkSettings;
import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;

import git.chexson.chexsonsaeutils.crafting.contract.WideRootCraftingCpu;
import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchOutputReceiver;
import git.chexson.chexsonsaeutils.integration.neoecoae.NeoEcoWideCraftingSubmission;

import java.math.BigInteger;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * 为 NeoEco 的 ECO CPU 提供宽位根任务提交与批量产物接收。
 */
@Pseudo
@Mixin(value = ECOCraftingCPU.class, remap = false)
public abstract class NeoEcoWideCraftingCpuMixin
        implements WideRootCraftingCpu, DeclaredBatchOutputReceiver {

    @Override
    public BigInteger receive(IGrid grid, AEKey key, BigInteger available) {
        var cpu = (ECOCraftingCPU) (Object) this;
        // The logic object must implement DeclaredBatchOutputReceiver; if it does not, this cast
        // throws ClassCastException.
        return ((DeclaredBatchOutputReceiver) cpu.getLogic()).receive(grid, key, available);
    }

    @Override
    public boolean canSubmitWideJob(ICraftingPlan plan) {
        // Admission only checks that the CPU reports some available storage; the plan itself is
        // not inspected here.
        return ((ICraftingCPU) this).getAvailableStorage() > 0;
    }

    @Override
    public ICraftingSubmitResult submitWideJob(IGrid grid, ICraftingPlan plan, IActionSource source) {
        // The crafting service is cast to ECOCraftingNetworkSettings, so the grid must use
        // NeoEco's service. Each order plan is submitted with no requester and with this CPU as
        // the target.
        return NeoEcoWideCraftingSubmission.submit(plan,
                (ECOCraftingNetworkSettings) grid.getCraftingService(),
                orderPlan -> grid.getCraftingService().submitJob(orderPlan, null, (ICraftingCPU) this,
                        true, source));
    }
}

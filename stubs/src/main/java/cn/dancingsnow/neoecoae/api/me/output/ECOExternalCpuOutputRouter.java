// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.output.ECOExternalCpuOutputRouter: hands an output of a job
// to the CPU that runs it.
package cn.dancingsnow.neoecoae.api.me.output;

import appeng.api.config.Actionable;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.crafting.execution.ECOCraftingCPU;

import java.util.UUID;

public final class ECOExternalCpuOutputRouter {
    private ECOExternalCpuOutputRouter() {}

    /** What the CPU took of the output; nothing when it runs no job of that crafting id. */
    public static long insert(ICraftingCPU cpu, UUID craftingId, AEKey key, long amount, Actionable mode) {
        if (cpu instanceof ECOCraftingCPU eco && eco.getLogic().getJob() != null
                && eco.getLogic().getJob().getLink().getCraftingID().equals(craftingId)) {
            return eco.getLogic().insert(key, amount, mode);
        }
        return 0;
    }
}

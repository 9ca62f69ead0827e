// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.execution.ECOExternalCpuSupport: whether a CPU outside
// NeoECOAE can run a plan; NeoECOAE's own plans of big orders need its ECO CPUs.
package cn.dancingsnow.neoecoae.crafting.execution;

import appeng.api.networking.crafting.ICraftingPlan;

import cn.dancingsnow.neoecoae.api.me.bigorder.ECOBigOrderRequest;

public final class ECOExternalCpuSupport {
    private ECOExternalCpuSupport() {}

    public static boolean supportsPlan(ICraftingPlan plan) {
        return !(plan instanceof ECOBigOrderRequest.Plan);
    }
}

// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.planning.ECOPlannerOptions: the options NeoECOAE plans an
// order with, read from the grid's settings. No option is modelled here.
package cn.dancingsnow.neoecoae.api.me.planning;

import cn.dancingsnow.neoecoae.api.me.network.ECOCraftingNetworkSettings;

public record ECOPlannerOptions() {
    public static ECOPlannerOptions from(ECOCraftingNetworkSettings settings) {
        return new ECOPlannerOptions();
    }
}

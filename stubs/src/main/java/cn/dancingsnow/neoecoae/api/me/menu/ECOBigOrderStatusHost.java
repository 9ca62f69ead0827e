// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.api.me.menu.ECOBigOrderStatusHost: a CPU status menu that shows
// exact amounts of the CPU it shows.
package cn.dancingsnow.neoecoae.api.me.menu;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;
import cn.dancingsnow.neoecoae.network.MapDelta;

public interface ECOBigOrderStatusHost {
    void neoecoae$applyExactAmounts(int serial, boolean full, MapDelta<AEKey, ExactAmount> storage,
            MapDelta<AEKey, ExactAmount> crafting, MapDelta<AEKey, ExactAmount> scheduled);
}

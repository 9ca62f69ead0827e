// Stand-in for NeoECOAE's cn.dancingsnow.neoecoae.crafting.display.terminal.ExactAmountSource: a storage that
// reports its exact amounts to NeoECOAE's terminal.
package cn.dancingsnow.neoecoae.crafting.display.terminal;

import appeng.api.stacks.AEKey;

import cn.dancingsnow.neoecoae.crafting.amount.ExactAmount;

import java.util.function.BiConsumer;

public interface ExactAmountSource {
    void neoecoae$visitExactAmounts(BiConsumer<AEKey, ExactAmount> visitor);
}

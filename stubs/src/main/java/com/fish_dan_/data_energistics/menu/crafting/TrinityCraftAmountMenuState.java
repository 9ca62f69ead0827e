// Stand-in for Data Energistics' TrinityCraftAmountMenuState: what its mixin adds to AE2's craft amount menu.
package com.fish_dan_.data_energistics.menu.crafting;

import com.fish_dan_.data_energistics.common.crafting.trinity.planning.CraftingQuantityMode;

public interface TrinityCraftAmountMenuState {
    CraftingQuantityMode data_energistics$quantityMode();

    void data_energistics$setQuantityMode(CraftingQuantityMode mode);

    long data_energistics$initialAmount();

    void data_energistics$confirm(long amount, boolean missing, boolean autoStart);
}

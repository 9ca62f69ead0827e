// Stand-in for Data Energistics' CraftingQuantityMode: whether a requested amount is new output or the final total.
package com.fish_dan_.data_energistics.common.crafting.trinity.planning;

public enum CraftingQuantityMode {
    NET_NEW, FINAL_TOTAL
}

// Stand-in for Data Energistics' TrinityCraftingRequestContext: attaches a quantity mode to an action source, where
// Data Energistics reads it back from the source's context; nothing here reads it, so the source is passed on as it is.
package com.fish_dan_.data_energistics.common.crafting.trinity.planning.request;

import appeng.api.networking.security.IActionSource;

import com.fish_dan_.data_energistics.common.crafting.trinity.planning.CraftingQuantityMode;

public final class TrinityCraftingRequestContext {
    private TrinityCraftingRequestContext() {}

    public static IActionSource attach(IActionSource source, CraftingQuantityMode mode) {
        return source;
    }
}

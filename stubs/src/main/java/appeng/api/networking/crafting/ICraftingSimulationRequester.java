// Stand-in for AE2's appeng.api.networking.crafting.ICraftingSimulationRequester: who asked for a calculation.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;

import org.jetbrains.annotations.Nullable;

public interface ICraftingSimulationRequester {
    @Nullable IActionSource getActionSource();
}

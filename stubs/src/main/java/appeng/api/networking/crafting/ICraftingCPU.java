// Stand-in for AE2's appeng.api.networking.crafting.ICraftingCPU: a crafting CPU of a grid.
package appeng.api.networking.crafting;

import appeng.api.config.CpuSelectionMode;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public interface ICraftingCPU {
    boolean isBusy();

    long getAvailableStorage();

    int getCoProcessors();

    @Nullable Component getName();

    CpuSelectionMode getSelectionMode();
}

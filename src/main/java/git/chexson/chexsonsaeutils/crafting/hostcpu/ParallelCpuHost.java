/*
 * Host of parallel crafting CPUs that acts on a grid, persists its changes and reports its CPU
 * selection mode and whether it is active.
 */
package git.chexson.chexsonsaeutils.crafting.hostcpu;

import appeng.api.config.CpuSelectionMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionHost;

import git.chexson.chexsonsaeutils.crafting.ParallelCpuProvider;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface ParallelCpuHost extends IActionHost, ParallelCpuProvider {

    void saveChanges();

    /**
     * Grid and level may both be null, so callers must check them before use.
     */
    @Nullable
    IGrid getGrid();

    @Nullable
    Level getLevel();

    CpuSelectionMode getSelectionMode();

    boolean isParallelCpuProviderActive();
}

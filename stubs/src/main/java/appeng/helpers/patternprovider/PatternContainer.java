// Stand-in for AE2's appeng.helpers.patternprovider.PatternContainer: a machine whose pattern slots the pattern access
// terminal shows, on its grid and in its group.
package appeng.helpers.patternprovider;

import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;

import org.jetbrains.annotations.Nullable;

public interface PatternContainer {
    @Nullable IGrid getGrid();

    InternalInventory getTerminalPatternInventory();

    PatternContainerGroup getTerminalGroup();
}

// Stand-in for AE2's appeng.api.networking.ticking.IGridTickable: a node service that the grid ticks at the rate it
// asks for.
package appeng.api.networking.ticking;

import appeng.api.networking.IGridNode;

public interface IGridTickable {
    TickingRequest getTickingRequest(IGridNode node);

    TickRateModulation tickingRequest(IGridNode node, int ticksSinceLastCall);
}

// Stand-in for AE2's appeng.hooks.ticking.TickHandler: AE2's count of server ticks; after each server tick, the grids
// of that server tick their tickable nodes, then the count goes up.
package appeng.hooks.ticking;

import appeng.me.Grid;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TickHandler {
    private static final Set<Grid> GRIDS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final TickHandler INSTANCE = new TickHandler();
    private long currentTick;

    static {
        NeoForge.EVENT_BUS.addListener(TickHandler::onServerTickEnd);
    }

    private TickHandler() {}

    public static TickHandler instance() {
        return INSTANCE;
    }

    public long getCurrentTick() {
        return currentTick;
    }

    public static synchronized void addNetwork(Grid grid) {
        GRIDS.add(grid);
    }

    private static void onServerTickEnd(ServerTickEvent.Post event) {
        List<Grid> grids;
        synchronized (TickHandler.class) {
            grids = List.copyOf(GRIDS);
        }
        for (Grid grid : grids) grid.onServerEndTick(event.getServer());
        INSTANCE.currentTick++;
    }
}

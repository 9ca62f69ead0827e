// Stand-in for AE2's appeng.hooks.ticking.TickHandler: AE2's count of server ticks.
package appeng.hooks.ticking;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class TickHandler {
    private static final TickHandler INSTANCE = new TickHandler();
    private long currentTick;

    private TickHandler() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> currentTick++);
    }

    public static TickHandler instance() {
        return INSTANCE;
    }

    public long getCurrentTick() {
        return currentTick;
    }
}

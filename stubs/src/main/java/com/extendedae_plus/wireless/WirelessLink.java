// Stand-in for ExtendedAE Plus's wireless link of a pattern provider: a provider set to a frequency joins the grid of
// the wireless master on that frequency, once it is in the world; it is polled until it is linked.
package com.extendedae_plus.wireless;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IManagedGridNode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class WirelessLink {
    private static final Map<Long, IGridNode> MASTERS = new ConcurrentHashMap<>();

    static {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> MASTERS.clear());
    }

    private final IManagedGridNode node;
    private long frequency;
    private boolean initialized;
    private boolean linked;

    public WirelessLink(IManagedGridNode node) {
        this.node = node;
    }

    /** A wireless master's node takes the frequency, as its transceiver does. */
    public static void setMaster(long frequency, IGridNode master) {
        MASTERS.put(frequency, master);
    }

    /** The provider's frequency, as ExtendedAE Plus's tools set it; 0 is none. */
    public void setFrequency(long frequency) {
        this.frequency = frequency;
        this.linked = false;
    }

    /** The provider is in the world: from now on it may link. */
    public void delayedInit() {
        initialized = true;
    }

    /** Connects the provider's node to the master on its frequency, when there is one. */
    public void update() {
        IGridNode master = MASTERS.get(frequency);
        IGridNode own = node.getNode();
        if (!initialized || linked || frequency == 0 || master == null || own == null) return;
        GridHelper.createConnection(own, master);
        linked = true;
    }

    /** Polled while a frequency is set and not yet linked. */
    public boolean shouldKeepTicking() {
        return frequency != 0 && !linked;
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: posted at the start and end of each
// client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.PlayerTickEvent: before and after a player's tick (no
// listener here reads the player, so the events do not keep it).
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class PlayerTickEvent extends Event {
    public static class Pre extends PlayerTickEvent {
    }

    public static class Post extends PlayerTickEvent {
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerContainerEvent: posted on NeoForge's bus
// when a player's menu closes.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerContainerEvent extends Event {
    private final Player player;

    protected PlayerContainerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    /** The player's menu is closing. */
    public static class Close extends PlayerContainerEvent {
        public Close(Player player) {
            super(player);
        }
    }
}

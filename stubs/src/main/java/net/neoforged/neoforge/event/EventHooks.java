// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: posts the player tick events.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class EventHooks {
    private EventHooks() {}

    public static void firePlayerTickPre(Player player) {
        // The player is not passed to the event, as it is in NeoForge.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre());
    }

    public static void firePlayerTickPost(Player player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post());
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent: posted when the server sends its data
// packs to players, with the joining player, or with none after a reload that goes to all players. The stand-in
// server has no data-pack reloads, so only tests post it.
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class OnDatapackSyncEvent extends Event {
    private final @Nullable ServerPlayer player;

    public OnDatapackSyncEvent(@Nullable ServerPlayer player) {
        this.player = player;
    }

    public @Nullable ServerPlayer getPlayer() {
        return player;
    }
}

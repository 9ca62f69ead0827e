// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: one step of the server's lifecycle.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}

// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the player this client plays, with its connection
// to the server it plays on (the stand-in client only has a player while it plays on one).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection = new ClientPacketListener();
    private final int permissionLevel;

    public LocalPlayer(ClientLevel level, String name, int permissionLevel) {
        super(level);
        this.permissionLevel = permissionLevel;
    }

    /** Tells the server to close the player's menu there, then closes the client's copy. */
    @Override
    public void closeContainer() {
        NetworkRegistry.closeOnServer(this);
        super.closeContainer();
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}

// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server; messages sent to it
// are kept so the launcher can print them.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    private final int permissionLevel;
    private final List<Component> received = new ArrayList<>();
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level, name);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    @Override
    public void sendSystemMessage(Component message) {
        received.add(message);
    }

    public List<Component> receivedMessages() {
        return received;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), hasPermissions(4) ? 4 : hasPermissions(2) ? 2 : 0,
                getScoreboardName(), server, this);
    }
}

// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server; messages sent to it
// are kept so the launcher can print them. Closing its menu posts NeoForge's PlayerContainerEvent.Close.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final int permissionLevel;
    private final List<Component> received = new ArrayList<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(level);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, buf -> {});
    }

    /** Opens the provider's menu; its extra data goes with it to the client, which opens its own copy there. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraDataWriter.accept(buf);
        byte[] extraData = new byte[buf.readableBytes()];
        buf.readBytes(extraData);
        buf.release();
        NetworkRegistry.openClientMenu(this, menu.getType(), containerCounter, provider.getDisplayName(), extraData);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Close(this));
        super.closeContainer();
        NetworkRegistry.closeClientMenu(this);
    }

    /** The player's tick: it counts, its open menu sends its changes, and closes once it is no longer valid. */
    public void tick() {
        tickCount++;
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    /** The launcher's players stay connected until the server stops. */
    public boolean hasDisconnected() {
        return false;
    }

    @Override
    public void sendSystemMessage(Component message) {
        received.add(message);
    }

    public List<Component> receivedMessages() {
        return received;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), hasPermissions(4) ? 4 : hasPermissions(2) ? 2 : 0, server, this);
    }
}

// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: the registered payloads, and
// the link between each server player and the local player of this process. A payload sent either way is encoded
// with its codec, decoded again and handed to its handler on the other side, as a connection would.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    public enum Direction { TO_SERVER, TO_CLIENT }

    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
            IPayloadHandler<? extends CustomPacketPayload> handler, Direction direction) {
    }

    private record Link(ServerPlayer server, Player client, Executor clientThread) {
    }

    private static final Map<ResourceLocation, Registration> PAYLOADS = new LinkedHashMap<>();
    private static final List<Link> LINKS = new ArrayList<>();

    private NetworkRegistry() {}

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is registered twice");
        PAYLOADS.put(type.id(), new Registration(codec, handler, direction));
    }

    public static synchronized Map<ResourceLocation, Direction> payloads() {
        Map<ResourceLocation, Direction> result = new LinkedHashMap<>();
        PAYLOADS.forEach((id, registration) -> result.put(id, registration.direction()));
        return result;
    }

    /** Joins a server player to the local player that plays it; clientThread runs the client's queued work. */
    public static synchronized void connect(ServerPlayer server, Player client, Executor clientThread) {
        LINKS.removeIf(link -> link.server() == server || link.client() == client);
        LINKS.add(new Link(server, client, clientThread));
    }

    public static synchronized void disconnect(ServerPlayer server) {
        LINKS.removeIf(link -> link.server() == server);
    }

    private static synchronized @Nullable Link linkOf(Player player) {
        for (Link link : LINKS) if (link.server() == player || link.client() == player) return link;
        return null;
    }

    /** The server opened a menu: the client opens its own copy from the extra data, and its screen. */
    public static void openClientMenu(ServerPlayer server, MenuType<?> type, int containerId, Component title, byte[] extraData) {
        Link link = linkOf(server);
        if (link == null) return;
        link.clientThread().execute(() -> {
            var buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData), server.registryAccess());
            AbstractContainerMenu menu = type.create(containerId, link.client().getInventory(), buf);
            link.client().containerMenu = menu;
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.player == link.client()) MenuScreens.create(type, minecraft, menu, title);
        });
    }

    public static void closeClientMenu(ServerPlayer server) {
        Link link = linkOf(server);
        if (link == null) return;
        link.clientThread().execute(() -> {
            link.client().containerMenu = link.client().inventoryMenu;
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null && minecraft.player == link.client()) minecraft.setScreen(null);
        });
    }

    /** The client closed its menu: the server player's closes too. */
    public static void closeOnServer(Player client) {
        Link link = linkOf(client);
        if (link == null) return;
        ServerPlayer server = link.server();
        server.server.execute(() -> {
            if (server.containerMenu != server.inventoryMenu) server.closeContainer();
        });
    }

    /** The same menu open on the other side of the link, if it is open there. */
    public static @Nullable AbstractContainerMenu counterpart(Player player, AbstractContainerMenu menu) {
        Link link = linkOf(player);
        if (link == null) return null;
        Player other = link.server() == player ? link.client() : link.server();
        return other.containerMenu != null && other.containerMenu.containerId == menu.containerId && menu.containerId != 0
                ? other.containerMenu : null;
    }

    /** The client's click on a slot of its open menu, run on the server player's copy of that menu. */
    public static void clickOnServer(Player client, int containerId, int slotId, int button, ClickType type) {
        Link link = linkOf(client);
        if (link == null) return;
        ServerPlayer server = link.server();
        server.server.execute(() -> {
            if (server.containerMenu.containerId == containerId) server.containerMenu.clicked(slotId, button, type, server);
        });
    }

    /** Work for the other side's main thread. */
    public static void runOnOtherSide(Player player, Runnable task) {
        Link link = linkOf(player);
        if (link == null) return;
        if (link.server() == player) link.clientThread().execute(task);
        else link.server().server.execute(task);
    }

    public static void sendToServer(Player client, CustomPacketPayload payload) {
        Link link = linkOf(client);
        // A player with no link sends nothing and gets no error, where NeoForge would write the
        // payload to the player's connection.
        if (link == null) return;
        deliver(payload, Direction.TO_SERVER, link.server(), link.server().server, client);
    }

    public static void sendToPlayer(ServerPlayer server, CustomPacketPayload payload) {
        Link link = linkOf(server);
        if (link == null) return;
        deliver(payload, Direction.TO_CLIENT, link.client(), link.clientThread(), server);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, Direction direction, Player receiver, Executor thread, Player sender) {
        Registration registration;
        synchronized (NetworkRegistry.class) {
            registration = PAYLOADS.get(payload.type().id());
        }
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        if (registration.direction() != direction) {
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + direction);
        }
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), sender.registryAccess());
        try {
            ((StreamCodec) registration.codec()).encode(buf, payload);
            CustomPacketPayload decoded = (CustomPacketPayload) registration.codec().decode(buf);
            if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left bytes unread");
            ((IPayloadHandler) registration.handler()).handle(decoded, new IPayloadContext() {
                @Override
                public Player player() {
                    return receiver;
                }

                @Override
                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    return CompletableFuture.runAsync(task, thread);
                }
            });
        } finally {
            buf.release();
        }
    }
}

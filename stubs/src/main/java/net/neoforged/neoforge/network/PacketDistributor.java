// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads over the stand-in link.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * The payload reaches whichever server player is linked to the client player, not a network
     * connection.
     */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var player = Minecraft.getInstance().player;
        if (player == null) throw new IllegalStateException("Cannot send serverbound payloads without a client player");
        NetworkRegistry.sendToServer(player, payload);
        for (CustomPacketPayload extra : payloads) NetworkRegistry.sendToServer(player, extra);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToPlayer(player, payload);
        for (CustomPacketPayload extra : payloads) NetworkRegistry.sendToPlayer(player, extra);
    }
}

// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's end of its connection
// to a server; payloads pass through NeoForge's network registry, so it holds nothing of its own.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: only its actions, the
// steps of mining a block.
package net.minecraft.network.protocol.game;

public final class ServerboundPlayerActionPacket {
    private ServerboundPlayerActionPacket() {}

    public enum Action {
        START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK
    }
}

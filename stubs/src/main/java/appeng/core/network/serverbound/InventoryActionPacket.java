// Stand-in for AE2's appeng.core.network.serverbound.InventoryActionPacket: a click the client sends for a slot of the
// open AE2 menu; the server's copy of the menu acts on it.
package appeng.core.network.serverbound;

import appeng.core.network.CustomAppEngPayload;
import appeng.core.network.ServerboundPacket;
import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record InventoryActionPacket(InventoryAction action, int slot, long id) implements ServerboundPacket {
    public static final Type<InventoryActionPacket> TYPE = CustomAppEngPayload.createType("inventory_action");
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(ordinal -> InventoryAction.values()[ordinal], InventoryAction::ordinal), InventoryActionPacket::action,
            ByteBufCodecs.VAR_INT, InventoryActionPacket::slot,
            ByteBufCodecs.VAR_LONG, InventoryActionPacket::id,
            InventoryActionPacket::new);

    @Override
    public void handleOnServer(ServerPlayer player) {
        if (player.containerMenu instanceof AEBaseMenu menu) {
            menu.doAction(player, action, slot, id);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

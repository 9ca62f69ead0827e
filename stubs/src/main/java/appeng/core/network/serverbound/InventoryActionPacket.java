// Stand-in for AE2's appeng.core.network.serverbound.InventoryActionPacket: a click the client sends for a slot of the
// open AE2 menu; the server's copy of the menu acts on it.
package appeng.core.network.serverbound;

import appeng.core.AppEng;
import appeng.helpers.InventoryAction;
import appeng.menu.AEBaseMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record InventoryActionPacket(InventoryAction action, int slot, long id) implements CustomPacketPayload {
    public static final Type<InventoryActionPacket> TYPE = new Type<>(AppEng.makeId("inventory_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(ordinal -> InventoryAction.values()[ordinal], InventoryAction::ordinal), InventoryActionPacket::action,
            ByteBufCodecs.VAR_INT, InventoryActionPacket::slot,
            ByteBufCodecs.VAR_LONG, InventoryActionPacket::id,
            InventoryActionPacket::new);

    public static void handle(InventoryActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof AEBaseMenu menu) {
                menu.doAction(player, packet.action(), packet.slot(), packet.id());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

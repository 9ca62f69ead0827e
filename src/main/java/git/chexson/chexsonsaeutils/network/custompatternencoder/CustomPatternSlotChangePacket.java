/*
 * Packet carrying an AE key and a slot index that, when handled on the server, passes both to the
 * player's open menu if that menu implements CustomPatternEncoderSyncTarget.
 */
package git.chexson.chexsonsaeutils.network.custompatternencoder;

import appeng.api.stacks.AEKey;
import appeng.core.network.CustomAppEngPayload;
import appeng.core.network.ServerboundPacket;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record CustomPatternSlotChangePacket(
    AEKey key,
    int slot
) implements ServerboundPacket {

    public static final StreamCodec<RegistryFriendlyByteBuf, CustomPatternSlotChangePacket> STREAM_CODEC = StreamCodec
        .ofMember(CustomPatternSlotChangePacket::write, CustomPatternSlotChangePacket::decode);

    public static final CustomPacketPayload.Type<CustomPatternSlotChangePacket> TYPE =
        CustomAppEngPayload.createType("custom_pattern_slot_change");

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The key comes first, then the slot as a fixed four-byte int; decode reads them in the same
     * order.
     */
    public void write(RegistryFriendlyByteBuf buf) {
        AEKey.writeKey(buf, key);
        buf.writeInt(slot);
    }

    public static CustomPatternSlotChangePacket decode(RegistryFriendlyByteBuf buf) {
        return new CustomPatternSlotChangePacket(AEKey.readKey(buf), buf.readInt());
    }

    @Override
    public void handleOnServer(ServerPlayer player) {
        // A packet for a menu that is no longer open, or is of another type, is ignored.
        if (player.containerMenu instanceof CustomPatternEncoderSyncTarget encoderMenu) {
            encoderMenu.update(key, slot);
        }
    }
}

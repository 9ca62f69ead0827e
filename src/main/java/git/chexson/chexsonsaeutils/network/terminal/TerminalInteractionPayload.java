/*
 * Sends a client's action on a terminal entry to the server: the container id, the session, an
 * entry id and an AE2 InventoryAction. On the server, the action reaches interactTerminal only
 * when the player's open menu has the same container id and implements TerminalServerTarget.
 * Otherwise it is dropped, with no fallback through NativeTerminalRouter.
 */
package git.chexson.chexsonsaeutils.network.terminal;

import appeng.helpers.InventoryAction;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TerminalInteractionPayload(int containerId, UUID session, int entryId, InventoryAction action)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TerminalInteractionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("chexsonsaeutils:terminal_interact"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalInteractionPayload> STREAM_CODEC =
            StreamCodec.of(TerminalInteractionPayload::encode, TerminalInteractionPayload::decode);

    private static TerminalInteractionPayload decode(RegistryFriendlyByteBuf buf) {
        return new TerminalInteractionPayload(
                buf.readVarInt(), buf.readUUID(), buf.readVarInt(), buf.readEnum(InventoryAction.class));
    }

    private static void encode(RegistryFriendlyByteBuf buf, TerminalInteractionPayload v) {
        buf.writeVarInt(v.containerId);
        buf.writeUUID(v.session);
        buf.writeVarInt(v.entryId);
        buf.writeEnum(v.action);
    }

    public static void handle(TerminalInteractionPayload value, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The container id check stops an action aimed at a menu that has since closed from
            // reaching whatever menu is open now.
            if (context.player().containerMenu.containerId == value.containerId
                    && context.player().containerMenu instanceof TerminalServerTarget target) {
                target.interactTerminal(value.session, value.entryId, value.action);
            }
        });
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

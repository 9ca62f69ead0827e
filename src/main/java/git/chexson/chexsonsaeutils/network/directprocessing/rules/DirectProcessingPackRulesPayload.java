/*
 * Carries a rules string of up to 1048576 characters tagged with a container id, and when handled
 * passes the string to the player's open menu only if the ids match and the menu implements
 * DirectProcessingPackRulesTarget.
 */
package git.chexson.chexsonsaeutils.network.directprocessing.rules;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DirectProcessingPackRulesPayload(int containerId, String json) implements CustomPacketPayload {

    /**
     * Used as the limit by both writeUtf and readUtf, so longer text fails to encode or decode.
     */
    public static final int MAX_LENGTH = 1048576;

    public static final Type<DirectProcessingPackRulesPayload> TYPE =
        new Type<>(ResourceLocation.parse("chexsonsaeutils:direct_processing_pack_rules"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DirectProcessingPackRulesPayload> STREAM_CODEC =
        StreamCodec.ofMember(DirectProcessingPackRulesPayload::write, DirectProcessingPackRulesPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeUtf(json, MAX_LENGTH);
    }

    private static DirectProcessingPackRulesPayload read(RegistryFriendlyByteBuf buffer) {
        return new DirectProcessingPackRulesPayload(buffer.readVarInt(), buffer.readUtf(MAX_LENGTH));
    }

    public static void handle(DirectProcessingPackRulesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu menu = context.player().containerMenu;
            // The id check discards snapshots meant for a menu the player has since closed or
            // replaced.
            if (menu.containerId == payload.containerId
                && menu instanceof DirectProcessingPackRulesTarget target) {
                target.applyPackRulesSnapshot(payload.json);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Packet carrying a slot count and a list of matrix entries for one container; when handled it
 * passes both to the player's open menu if that menu implements PatternMatrixTarget and accepts
 * the container id.
 */
package git.chexson.chexsonsaeutils.network.matrix;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternMatrixEntriesPayload(
        int containerId,
        int totalSlots,
        List<PatternMatrixEntry> entries
) implements CustomPacketPayload {
    public static final Type<PatternMatrixEntriesPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("chexsonsaeutils", "pattern_matrix_entries"));

    /**
     * Fields go on the wire in order: container id, slot count, then the entry list preceded by
     * its length.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternMatrixEntriesPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternMatrixEntriesPayload::containerId,
            ByteBufCodecs.VAR_INT, PatternMatrixEntriesPayload::totalSlots,
            PatternMatrixEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), PatternMatrixEntriesPayload::entries,
            PatternMatrixEntriesPayload::new
    );

    public static void handle(PatternMatrixEntriesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // With no player there is no menu to update, so the packet is dropped.
            if (player == null) {
                return;
            }
            AbstractContainerMenu menu = player.containerMenu;
            // The container id check drops entries meant for a menu that is no longer open.
            if (menu instanceof PatternMatrixTarget target && target.matchesContainerId(payload.containerId())) {
                target.applyMatrixEntries(payload.totalSlots(), payload.entries());
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

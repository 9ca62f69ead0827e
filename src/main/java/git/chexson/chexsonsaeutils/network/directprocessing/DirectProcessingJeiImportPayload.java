/*
 * Sends one batch of a JEI recipe import to the server, tagged with the container id of the menu
 * the batch was made for. The order of write must be matched field for field by read. That order
 * is: container id, machine item id, optional block id behind a presence flag, recipe type ids,
 * default ticks, io mode, key types, enabled flag, and the signature JSON capped at
 * MAX_SIGNATURES_LENGTH. On receipt the handler applies the request only while the sender still
 * has a direct-processing machine menu with that id open.
 */
package git.chexson.chexsonsaeutils.network.directprocessing;

import git.chexson.chexsonsaeutils.crafting.directprocessing.MachineRecipeConfigImportRequest;
import git.chexson.chexsonsaeutils.menu.implementations.AEDirectProcessingMachineMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * One batch of a JEI recipe import, sent to the server for the open direct-processing machine menu. Batches come
 * from MachineRecipeImportBatches, whose signature JSON stays within the string limit written here.
 */
public record DirectProcessingJeiImportPayload(int containerId, MachineRecipeConfigImportRequest request)
        implements CustomPacketPayload {
    /**
     * Character limit of the signature JSON, on write and read; a batch holds at most 30000.
     */
    public static final int MAX_SIGNATURES_LENGTH = 32767;

    public static final Type<DirectProcessingJeiImportPayload> TYPE =
            new Type<>(ResourceLocation.parse("chexsonsaeutils:direct_processing_jei_import"));

    /**
     * ofMember pairs the instance encoder, which takes only the buffer, with the static decoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DirectProcessingJeiImportPayload> STREAM_CODEC =
            StreamCodec.ofMember(DirectProcessingJeiImportPayload::write, DirectProcessingJeiImportPayload::read);

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(containerId);
        buffer.writeResourceLocation(request.machineItemId());
        // The block id may be null, so a presence flag precedes it; read mirrors this with a
        // conditional read.
        buffer.writeBoolean(request.machineBlockId() != null);
        if (request.machineBlockId() != null) {
            buffer.writeResourceLocation(request.machineBlockId());
        }
        writeIds(buffer, request.recipeTypeIds());
        buffer.writeVarInt(request.defaultTicks());
        // Both write and read use the default string limit for the io mode, so the two sides
        // agree.
        buffer.writeUtf(request.ioMode());
        writeIds(buffer, request.keyTypes());
        buffer.writeBoolean(request.enabled());
        // The same limit is used on both sides. A longer string fails when encoding instead of
        // being cut short, which is why batches are kept within it.
        buffer.writeUtf(request.signatureHintsJson(), MAX_SIGNATURES_LENGTH);
    }

    private static DirectProcessingJeiImportPayload read(RegistryFriendlyByteBuf buffer) {
        int containerId = buffer.readVarInt();
        ResourceLocation machine = buffer.readResourceLocation();
        ResourceLocation block = buffer.readBoolean() ? buffer.readResourceLocation() : null;
        // The arguments are evaluated left to right, so the reads run in write order: type ids,
        // ticks, io mode, key types, enabled, signatures. Reordering the record's components here
        // would misread the stream.
        return new DirectProcessingJeiImportPayload(containerId, new MachineRecipeConfigImportRequest(machine, block,
                readIds(buffer), buffer.readVarInt(), buffer.readUtf(), readIds(buffer), buffer.readBoolean(),
                buffer.readUtf(MAX_SIGNATURES_LENGTH)));
    }

    private static void writeIds(RegistryFriendlyByteBuf buffer, List<ResourceLocation> ids) {
        buffer.writeVarInt(ids.size());
        ids.forEach(buffer::writeResourceLocation);
    }

    private static List<ResourceLocation> readIds(RegistryFriendlyByteBuf buffer) {
        List<ResourceLocation> ids = new ArrayList<>();
        // Counts down from the sent size; a count of zero yields an empty list.
        for (int count = buffer.readVarInt(); count > 0; count--) {
            ids.add(buffer.readResourceLocation());
        }
        return ids;
    }

    /**
     * Runs on the server thread, and only while the sender's open menu is the machine menu with the sent id.
     */
    public static void handle(DirectProcessingJeiImportPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu menu = context.player().containerMenu;
            // The id check stops a batch built for an earlier menu from being applied to a
            // different one that replaced it, even if it has the same type.
            if (menu.containerId == payload.containerId && menu instanceof AEDirectProcessingMachineMenu machineMenu) {
                machineMenu.importJeiRecipes(payload.request);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

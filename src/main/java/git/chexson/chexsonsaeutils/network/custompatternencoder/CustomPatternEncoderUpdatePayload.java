/*
 * Carries the encoder's slot contents and section layout to the other side of the connection. Each
 * slot is encoded as a presence flag, then a key and amount when the slot holds something. After
 * the slots come two length-prefixed varint arrays and the recursive flag. read must consume the
 * fields in exactly the order write produces them. The receiving handler queues the update onto
 * the main thread. It passes the update on only if the open menu is a
 * CustomPatternEncoderSyncTarget; otherwise the update is dropped.
 */
package git.chexson.chexsonsaeutils.network.custompatternencoder;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The encoder's slots, sent from the server after each change: every slot in order ({@code null} when empty), the size
 * of each section (inputs, outputs), where each section begins in that list, and whether an output is also an input.
 */
public record CustomPatternEncoderUpdatePayload(
        List<GenericStack> inventory,
        int[] sectionSizes,
        int[] sectionOffsets,
        boolean recursive
) implements CustomPacketPayload {
    public static final Type<CustomPatternEncoderUpdatePayload> TYPE =
            new Type<>(ResourceLocation.parse("chexsonsaeutils:custom_pattern_encoder_update"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CustomPatternEncoderUpdatePayload> STREAM_CODEC =
            StreamCodec.of(CustomPatternEncoderUpdatePayload::write, CustomPatternEncoderUpdatePayload::read);

    private static void write(RegistryFriendlyByteBuf buf, CustomPatternEncoderUpdatePayload payload) {
        // The count goes first so read can presize the list and loop exactly that many times. The
        // list size, not the section sizes, decides how many slot entries follow.
        buf.writeVarInt(payload.inventory.size());
        for (GenericStack stack : payload.inventory) {
            // A flag per slot keeps empty slots in place, so list indices stay aligned with
            // sectionOffsets. For example, [stack, null, stack] writes true+key+amount, false,
            // true+key+amount.
            buf.writeBoolean(stack != null);
            if (stack != null) {
                AEKey.writeKey(buf, stack.what());
                buf.writeVarLong(stack.amount());
            }
        }
        // Sizes are written before offsets; read relies on that order when it calls readInts
        // twice.
        writeInts(buf, payload.sectionSizes);
        writeInts(buf, payload.sectionOffsets);
        buf.writeBoolean(payload.recursive);
    }

    private static CustomPatternEncoderUpdatePayload read(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<GenericStack> inventory = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments left to right, so the key is read before the
            // amount, matching write.
            inventory.add(buf.readBoolean() ? new GenericStack(AEKey.readKey(buf), buf.readVarLong()) : null);
        }
        // The arguments are evaluated left to right (sizes, offsets, flag), which mirrors the
        // order write produced. Swapping them would silently exchange the two arrays.
        return new CustomPatternEncoderUpdatePayload(inventory, readInts(buf), readInts(buf), buf.readBoolean());
    }

    private static void writeInts(RegistryFriendlyByteBuf buf, int[] values) {
        buf.writeVarInt(values.length);
        for (int value : values) {
            buf.writeVarInt(value);
        }
    }

    private static int[] readInts(RegistryFriendlyByteBuf buf) {
        int[] values = new int[buf.readVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = buf.readVarInt();
        }
        return values;
    }

    /** Goes to whatever menu the player has open, if it is an encoder. */
    public static void handle(CustomPatternEncoderUpdatePayload payload, IPayloadContext context) {
        // enqueueWork runs the menu access on the main game thread rather than the network thread.
        context.enqueueWork(() -> {
            // If the player has closed the encoder or switched menus, the update is silently
            // discarded.
            if (context.player().containerMenu instanceof CustomPatternEncoderSyncTarget target) {
                target.updateFromServer(payload.inventory, payload.sectionSizes, payload.sectionOffsets, payload.recursive);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a server-chosen craft amount back to the client's open container. The codec sends the
 * amount as decimal text of at most 4096 characters, and the compact constructor rejects zero,
 * negative or longer amounts, both when a payload is built and when it is decoded. handle runs on
 * the main thread through enqueueWork and passes the payload to the single receiver set by bind,
 * but only while the player's current menu id still matches.
 */
package git.chexson.chexsonsaeutils.network.crafting;

import java.math.BigInteger;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 服务端把数量回填到客户端当前容器。 */
public record CraftingAmountRestorePayload(int containerId, BigInteger amount, boolean missing) implements CustomPacketPayload {

    public static final Type<CraftingAmountRestorePayload> TYPE = new Type<>(ResourceLocation.parse("chexsonsaeutils:craft_amount_restore"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingAmountRestorePayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeVarInt(payload.containerId);
        buf.writeUtf(payload.amount.toString(), 4096);
        buf.writeBoolean(payload.missing);
    }, buf -> new CraftingAmountRestorePayload(buf.readVarInt(), new BigInteger(buf.readUtf(4096)), buf.readBoolean()));

    /**
     * This holds a single receiver, so a later bind replaces the earlier one rather than adding to
     * it.
     */
    private static Consumer<CraftingAmountRestorePayload> receiver;

    public CraftingAmountRestorePayload {
        // This matches the 4096-character limit of writeUtf and readUtf, so any amount this
        // constructor accepts can also be encoded.
        if (amount.signum() <= 0 || amount.toString().length() > 4096) {
            throw new IllegalArgumentException("回填数量非法");
        }
    }

    public static void bind(Consumer<CraftingAmountRestorePayload> value) {
        receiver = Objects.requireNonNull(value);
    }

    public static void handle(CraftingAmountRestorePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A payload for a menu the player no longer has open is dropped silently; if the id
            // matches but bind was never called, requireNonNull throws inside the queued task.
            if (context.player().containerMenu.containerId == payload.containerId) {
                Objects.requireNonNull(receiver, "回填客户端尚未装配").accept(payload);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Carries a client's craft order to the server: a container id, a positive amount, and three flags
 * for missing, auto-start and final total. The amount travels as decimal text of at most 4096
 * characters, and the constructor enforces the positive, within-limit rule on both ends. handle
 * queues work on the main thread and hands the payload and the sending player to the single
 * receiver installed by bind. Unlike the restore and CPU payloads, it does not compare container
 * ids itself.
 */
package git.chexson.chexsonsaeutils.network.crafting;

import java.math.BigInteger;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 客户端提交宽合并下单数量；数量在本包内按正整数与 4096 位上限统一约束。 */
public record WideCraftRequestPayload(int containerId, BigInteger amount, boolean missing, boolean autoStart,
                                      boolean finalTotal) implements CustomPacketPayload {

    public static final Type<WideCraftRequestPayload> TYPE = new Type<>(ResourceLocation.parse("chexsonsaeutils:wide_craft_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WideCraftRequestPayload> STREAM_CODEC = StreamCodec.of((buf, p) -> {
        buf.writeVarInt(p.containerId);
        buf.writeUtf(p.amount.toString(), 4096);
        buf.writeBoolean(p.missing);
        buf.writeBoolean(p.autoStart);
        // The three booleans are read back in the order they are written here, so reordering
        // either side would swap the meanings of the flags.
        buf.writeBoolean(p.finalTotal);
    }, buf -> new WideCraftRequestPayload(buf.readVarInt(), new BigInteger(buf.readUtf(4096)), buf.readBoolean(), buf.readBoolean(),
            buf.readBoolean()));

    private static BiConsumer<WideCraftRequestPayload, Player> receiver;

    public WideCraftRequestPayload {
        if (amount.signum() <= 0 || amount.toString().length() > 4096) {
            throw new IllegalArgumentException("下单数量必须为预算内正整数");
        }
    }

    /**
     * A second bind replaces the first receiver, so only one server handler is ever active.
     */
    public static void bind(BiConsumer<WideCraftRequestPayload, Player> value) {
        receiver = Objects.requireNonNull(value);
    }

    public static void handle(WideCraftRequestPayload payload, IPayloadContext context) {
        // If bind was never called, requireNonNull throws inside the queued task with this
        // message.
        context.enqueueWork(() -> Objects.requireNonNull(receiver, "下单服务端尚未装配").accept(payload, context.player()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

/*
 * Sends a CPU's exact stored, active and pending amounts, keyed by AE key, to the client. Each of
 * the three maps is written as an entry count followed by key and amount pairs, and is read back
 * in the same order into CraftingCpuAmounts. handle runs on the main thread and passes the
 * player's current menu and the payload to every bound receiver when the container id matches. It
 * does nothing if no receiver is bound.
 */
package git.chexson.chexsonsaeutils.network.crafting;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.crafting.contract.CraftingCpuAmounts;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 把 CPU 内容物（存储、进行中、待处理）的精确数量送到客户端容器。 */
public record ExactCraftingCpuPayload(int containerId, int cpuSerial, CraftingCpuAmounts amounts)
        implements CustomPacketPayload {

    public static final Type<ExactCraftingCpuPayload> TYPE = new Type<>(ResourceLocation.parse("chexsonsaeutils:exact_cpu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ExactCraftingCpuPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeVarInt(payload.containerId);
        buf.writeVarInt(payload.cpuSerial);
        write(buf, payload.amounts.stored());
        write(buf, payload.amounts.active());
        write(buf, payload.amounts.pending());
    }, buf -> new ExactCraftingCpuPayload(buf.readVarInt(), buf.readVarInt(), new CraftingCpuAmounts(read(buf), read(buf), read(buf))));

    private static BiConsumer<AbstractContainerMenu, ExactCraftingCpuPayload> receiver;

    /** Adds a receiver: each one bound gets every payload (the parallel CPU menu's and NeoECOAE's status host). */
    public static void bind(BiConsumer<AbstractContainerMenu, ExactCraftingCpuPayload> target) {
        Objects.requireNonNull(target);
        // Receivers are chained with andThen in bind order and none can be removed; if one throws,
        // the receivers bound after it do not run.
        receiver = receiver == null ? target : receiver.andThen(target);
    }

    public static void handle(ExactCraftingCpuPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu menu = context.player().containerMenu;
            if (menu.containerId == payload.containerId && receiver != null) receiver.accept(menu, payload);
        });
    }

    private static void write(RegistryFriendlyByteBuf buf, Map<AEKey, BigInteger> map) {
        buf.writeVarInt(map.size());
        map.forEach((key, amount) -> {
            AEKey.writeKey(buf, key);
            // toByteArray gives minimal two's-complement bytes, so 255 becomes the two bytes 00
            // FF, and BigInteger(byte[]) on the reading side keeps it positive.
            buf.writeByteArray(amount.toByteArray());
        });
    }

    private static Map<AEKey, BigInteger> read(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The entry count is bounded before the loop, so a corrupt or oversized count fails at
        // once instead of driving a huge read.
        if (size < 0 || size > 100000) throw new IllegalArgumentException("CPU 精确条目数量无效");
        Map<AEKey, BigInteger> result = new HashMap<>();
        for (int index = 0; index < size; index++) {
            AEKey key = AEKey.readKey(buf);
            // readByteArray(4096) caps each amount at 4096 bytes, and a zero amount is allowed
            // here, unlike in the request and restore payloads.
            BigInteger amount = new BigInteger(buf.readByteArray(4096));
            // A null key, a negative amount, or a key that appears twice in the same map makes the
            // whole payload fail to decode.
            if (key == null || amount.signum() < 0 || result.put(key, amount) != null) {
                throw new IllegalArgumentException("CPU 精确条目无效");
            }
        }
        return result;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}

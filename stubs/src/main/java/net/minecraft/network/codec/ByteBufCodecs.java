// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only what this mod calls.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, value) -> new FriendlyByteBuf(buf).writeUtf(value), buf -> new FriendlyByteBuf(buf).readUtf());

    private ByteBufCodecs() {}

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, values) -> {
            // Oversized lists throw IllegalArgumentException here on both sides; Minecraft's
            // ByteBufCodecs throws EncoderException when writing and DecoderException when
            // reading.
            if (values.size() > maxSize) throw new IllegalArgumentException("List too big: " + values.size() + " > " + maxSize);
            VarInt.write(buf, values.size());
            for (V value : values) element.encode(buf, value);
        }, buf -> {
            int size = VarInt.read(buf);
            if (size < 0 || size > maxSize) throw new IllegalArgumentException("List too big: " + size + " > " + maxSize);
            List<V> values = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) values.add(element.decode(buf));
            return values;
        });
    }
}

// Stand-in for Minecraft's net.minecraft.network.VarLong: seven bits a byte, high bit set while more follow.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public final class VarLong {
    private VarLong() {}

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        return buf.writeByte((int) value);
    }

    public static long read(ByteBuf buf) {
        long value = 0L;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new RuntimeException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }
}

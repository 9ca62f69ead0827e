// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: only what this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Not a list of byte tags as in Minecraft: no size, get or add.
 */
public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) out.append(i > 0 ? "," : "").append(data[i]).append('B');
        return out.append(']').toString();
    }
}

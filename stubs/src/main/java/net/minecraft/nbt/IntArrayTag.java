// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: only what this mod calls.
package net.minecraft.nbt;

import java.util.Arrays;

/**
 * Not a list of int tags as in Minecraft: no size, get or add.
 */
public final class IntArrayTag implements Tag {
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public Tag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) out.append(i > 0 ? "," : "").append(data[i]);
        return out.append(']').toString();
    }
}

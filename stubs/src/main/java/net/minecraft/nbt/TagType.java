// Stand-in for Minecraft's net.minecraft.nbt.TagType: the name of a tag kind.
package net.minecraft.nbt;

public enum TagType {
    END, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, BYTE_ARRAY, STRING, LIST, COMPOUND, INT_ARRAY;

    public static TagType of(byte id) {
        return values()[id];
    }

    public String getName() {
        return name();
    }
}

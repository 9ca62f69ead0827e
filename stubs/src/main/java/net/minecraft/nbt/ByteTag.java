// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: only what this mod calls.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /**
     * Always a new tag; Minecraft reuses cached byte tags.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public String toString() {
        return value + "b";
    }

    @Override
    public Number getAsNumber() {
        return Byte.valueOf(value);
    }
}

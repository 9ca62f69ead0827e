// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: only what this mod calls.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    /**
     * Always new; Minecraft caches small values.
     */
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public String toString() {
        return value + "s";
    }

    @Override
    public Number getAsNumber() {
        return Short.valueOf(value);
    }
}

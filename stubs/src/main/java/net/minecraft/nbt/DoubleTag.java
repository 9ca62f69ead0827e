// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: only what this mod calls.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    /**
     * Always new; Minecraft shares one tag for zero.
     */
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public String toString() {
        return value + "d";
    }

    @Override
    public Number getAsNumber() {
        return Double.valueOf(value);
    }
}

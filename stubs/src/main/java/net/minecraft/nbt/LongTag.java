// Stand-in for Minecraft's net.minecraft.nbt.LongTag: only what this mod calls.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /**
     * Always new; Minecraft caches small values.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public String toString() {
        return value + "L";
    }

    @Override
    public Number getAsNumber() {
        return Long.valueOf(value);
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.NumericTag and its leaf tags: a number with its tag id.
package net.minecraft.nbt;

/**
 * Fractions truncate toward zero here (-1.5 gives -1); Minecraft floors doubles and floats (-2).
 */
public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    public double getAsDouble() {
        return getAsNumber().doubleValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag other && other.getId() == getId() && other.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode() * 31 + getId();
    }

    @Override
    public String toString() {
        return getAsNumber().toString();
    }
}

// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: named tags kept by value; its codec writes a compound into any
// codec format and reads it back.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import org.jetbrains.annotations.Nullable;

/**
 * Keys keep insertion order in iteration, toString and the codec output; Minecraft's compound is
 * hash-ordered and its SNBT sorts keys.
 */
public final class CompoundTag implements Tag {
    /**
     * Under NbtOps the same instance passes through both ways, while Minecraft's codec encodes and
     * decodes copies.
     */
    public static final Codec<CompoundTag> CODEC = Codec.of(new Codec.Encode<>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, CompoundTag value) {
            return DataResult.success(write(ops, value));
        }
    }, new Codec.Decode<>() {
        @Override
        public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).flatMap(tag -> tag instanceof CompoundTag compound
                    ? DataResult.success(compound) : DataResult.error(() -> "Not a compound tag: " + tag));
        }
    });

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    /**
     * A null value is stored here; Minecraft throws IllegalArgumentException for it.
     */
    public @Nullable Tag put(String key, Tag value) {
        return tags.put(key, value);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putByte(key, (byte) (value ? 1 : 0));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putByteArray(String key, byte[] value) {
        tags.put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        tags.put(key, new IntArrayTag(value));
    }

    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public @Nullable Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        return tag.getId() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag;
    }

    private @Nullable NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag numeric ? numeric : null;
    }

    public byte getByte(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.getAsByte();
    }

    public int getInt(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0 : tag.getAsInt();
    }

    public long getLong(String key) {
        NumericTag tag = number(key);
        return tag == null ? 0L : tag.getAsLong();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public byte[] getByteArray(String key) {
        return tags.get(key) instanceof ByteArrayTag tag ? tag.getAsByteArray() : new byte[0];
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag tag ? tag.getAsIntArray() : new int[0];
    }

    public boolean hasUUID(String key) {
        return getIntArray(key).length == 4;
    }

    public UUID getUUID(String key) {
        int[] parts = getIntArray(key);
        if (parts.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + parts.length);
        return new UUID((long) parts[0] << 32 | parts[1] & 0xFFFFFFFFL, (long) parts[2] << 32 | parts[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        tags.forEach((key, value) -> out.append(out.length() > 1 ? "," : "")
                .append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quote(key)).append(':').append(value));
        return out.append('}').toString();
    }

    /** The tag written into any codec format (NBT itself passes through). */
    private static <T> T write(DynamicOps<T> ops, Tag tag) {
        if (ops == NbtOps.INSTANCE) {
            @SuppressWarnings("unchecked")
            T same = (T) tag;
            return same;
        }
        return switch (tag) {
            case CompoundTag compound -> {
                Map<String, T> map = new LinkedHashMap<>();
                for (String key : compound.getAllKeys()) map.put(key, write(ops, compound.get(key)));
                yield ops.createMap(map);
            }
            case ListTag list -> {
                List<T> values = new ArrayList<>();
                for (Tag element : list) values.add(write(ops, element));
                yield ops.createList(values);
            }
            case StringTag string -> ops.createString(string.getAsString());
            case NumericTag number -> ops.createNumeric(number.getAsNumber());
            case ByteArrayTag bytes -> {
                List<T> values = new ArrayList<>();
                for (byte b : bytes.getAsByteArray()) values.add(ops.createNumeric(b));
                yield ops.createList(values);
            }
            case IntArrayTag ints -> {
                List<T> values = new ArrayList<>();
                for (int i : ints.getAsIntArray()) values.add(ops.createNumeric(i));
                yield ops.createList(values);
            }
            default -> ops.empty();
        };
    }

    /** A tag read back from any codec format. */
    private static <T> DataResult<Tag> read(DynamicOps<T> ops, T input) {
        if (ops == NbtOps.INSTANCE) return DataResult.success((Tag) input);
        var map = ops.getMap(input);
        if (map.isSuccess()) {
            CompoundTag compound = new CompoundTag();
            for (var entry : map.getOrThrow().entrySet()) {
                var value = read(ops, entry.getValue());
                if (value.isError()) return value;
                compound.put(entry.getKey(), value.getOrThrow());
            }
            return DataResult.success(compound);
        }
        var list = ops.getList(input);
        if (list.isSuccess()) {
            ListTag tags = new ListTag();
            for (T element : list.getOrThrow()) {
                var value = read(ops, element);
                if (value.isError()) return value;
                tags.add(value.getOrThrow());
            }
            return DataResult.success(tags);
        }
        var string = ops.getStringValue(input);
        if (string.isSuccess()) return DataResult.success(StringTag.valueOf(string.getOrThrow()));
        var number = ops.getNumberValue(input);
        if (number.isSuccess()) return DataResult.success(NbtOps.INSTANCE.createNumeric(number.getOrThrow()));
        var bool = ops.getBooleanValue(input);
        if (bool.isSuccess()) return DataResult.success(ByteTag.valueOf((byte) (bool.getOrThrow() ? 1 : 0)));
        return DataResult.error(() -> "Not a tag: " + input);
    }
}

// Stand-in helper for Minecraft's tag codecs (CompoundTag.CODEC): a tag written into any codec format and read back.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TagCodecs {
    private TagCodecs() {}

    static <T> T write(DynamicOps<T> ops, Tag tag) {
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

    static <T> DataResult<Tag> read(DynamicOps<T> ops, T input) {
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

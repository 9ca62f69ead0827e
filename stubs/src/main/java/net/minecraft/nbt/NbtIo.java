// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: the binary NBT format, to streams and byte buffers.
package net.minecraft.nbt;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.Nullable;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in, 0);
    }

    public static void writeNullable(ByteBuf buf, @Nullable CompoundTag tag) {
        try {
            var out = new DataOutputStream(new ByteBufOutputStream(buf));
            if (tag == null) out.writeByte(Tag.TAG_END);
            else {
                out.writeByte(Tag.TAG_COMPOUND);
                writePayload(tag, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static @Nullable CompoundTag readNullable(ByteBuf buf) {
        try {
            var in = new DataInputStream(new ByteBufInputStream(buf));
            byte type = in.readByte();
            if (type == Tag.TAG_END) return null;
            if (type != Tag.TAG_COMPOUND) throw new IOException("Expected a compound tag, got " + type);
            return (CompoundTag) readPayload(type, in, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                for (String key : compound.getAllKeys()) {
                    Tag child = compound.get(key);
                    out.writeByte(child.getId());
                    out.writeUTF(key);
                    writePayload(child, out);
                }
                out.writeByte(Tag.TAG_END);
            }
            case ListTag list -> {
                out.writeByte(list.isEmpty() ? Tag.TAG_END : list.getElementType());
                out.writeInt(list.size());
                for (Tag child : list) writePayload(child, out);
            }
            case StringTag string -> out.writeUTF(string.getAsString());
            case ByteArrayTag bytes -> {
                out.writeInt(bytes.getAsByteArray().length);
                out.write(bytes.getAsByteArray());
            }
            case IntArrayTag ints -> {
                out.writeInt(ints.getAsIntArray().length);
                for (int value : ints.getAsIntArray()) out.writeInt(value);
            }
            case ByteTag b -> out.writeByte(b.getAsByte());
            case ShortTag s -> out.writeShort(s.getAsNumber().shortValue());
            case IntTag i -> out.writeInt(i.getAsInt());
            case LongTag l -> out.writeLong(l.getAsLong());
            case FloatTag f -> out.writeFloat(f.getAsNumber().floatValue());
            case DoubleTag d -> out.writeDouble(d.getAsDouble());
            // Any other tag throws here, long arrays included, which Minecraft writes.
            default -> throw new IOException("Cannot write tag " + tag.getId());
        }
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        return switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte child = in.readByte(); child != Tag.TAG_END; child = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(child, in, depth + 1));
                }
                yield compound;
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(elementType, in, depth + 1));
                yield list;
            }
            case Tag.TAG_STRING -> StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                yield new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] data = new int[in.readInt()];
                for (int i = 0; i < data.length; i++) data[i] = in.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_BYTE -> ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT -> ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT -> IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG -> LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE -> DoubleTag.valueOf(in.readDouble());
            // Type 12 fails as unknown here; Minecraft reads it as a long array.
            default -> throw new IOException("Unknown tag type " + type);
        };
    }
}

/*
 * Encodes a TerminalFrame into a network buffer and decodes it back, in this order: revision,
 * base, three flags, the changed entries, then the removed ids. Amounts use a one-byte tag
 * followed by either a varlong or unsigned magnitude bytes. write() and read() both cap entry
 * counts at MAX_ENTRIES and total size at MAX_FRAME_BYTES. read() checks every field and rejects
 * non-canonical or trailing data, so each frame has exactly one accepted encoding.
 */
package git.chexson.chexsonsaeutils.terminal.sync;

import appeng.api.stacks.AEKey;

import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;

public final class TerminalFrameCodec {
    public static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;
    public static final int CHUNK_BYTES = 24 * 1024;
    public static final int MAX_ENTRIES = 100_000;

    private TerminalFrameCodec() {}

    // Tag byte: 0 = varlong, 1 = unsigned magnitude bytes, 2 = unbounded
    public static void writeAmount(FriendlyByteBuf buf, StorageAmount amount) {
        if (amount.unbounded()) {
            buf.writeByte(2);
        } else if (amount.value().bitLength() <= 63) {
            buf.writeByte(0);
            buf.writeVarLong(amount.value().longValueExact());
        } else if (amount.value().bitLength() <= 134_217_728L) {
            buf.writeByte(1);
            var value = amount.value().toByteArray();
            // toByteArray is two's complement, so a value with its top bit set gains a leading
            // zero sign byte. For example, 2^63 becomes 00 80 00…00 (nine bytes) and is sent as
            // eight. readAmount reads the bytes back as unsigned.
            if (value[0] == 0) {
                value = Arrays.copyOfRange(value, 1, value.length);
            }
            buf.writeByteArray(value);
        } else {
            throw new IllegalArgumentException("数量超出帧预算");
        }
    }

    public static StorageAmount readAmount(FriendlyByteBuf buf) {
        int kind = buf.readUnsignedByte();
        if (kind == 2) return StorageAmount.infinite();
        if (kind == 0) return StorageAmount.finite(BigInteger.valueOf(buf.readVarLong()));
        if (kind != 1) throw new IllegalArgumentException("未知数量编码");
        byte[] value = buf.readByteArray(MAX_FRAME_BYTES);
        // Leading zeros or an empty array would give a second encoding of the same number, so both
        // are rejected.
        if (value.length == 0 || value[0] == 0) throw new IllegalArgumentException("非规范大数量编码");
        var amount = new BigInteger(1, value);
        // Values that fit tag 0 must use it, which keeps each amount's encoding unique.
        if (amount.bitLength() <= 63) throw new IllegalArgumentException("小数量误用大数编码");
        return StorageAmount.finite(amount);
    }

    public static void write(RegistryFriendlyByteBuf buf, TerminalFrame frame) {
        if (frame.changes().size() > MAX_ENTRIES || frame.removed().size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("库存帧条目超出预算");
        }
        buf.writeVarLong(frame.revision());
        buf.writeVarLong(frame.base());
        buf.writeBoolean(frame.full());
        buf.writeBoolean(frame.active());
        buf.writeBoolean(frame.covered());
        buf.writeVarInt(frame.changes().size());
        for (var entry : frame.changes()) {
            buf.writeVarInt(entry.id());
            AEKey.STREAM_CODEC.encode(buf, entry.key());
            writeAmount(buf, entry.amount());
            buf.writeBoolean(entry.craftable());
            buf.writeBoolean(entry.unverified() != null);
            if (entry.unverified() != null) buf.writeLong(entry.unverified());
            // Checking after each entry stops an oversized frame early instead of finishing the
            // whole list first.
            if (buf.readableBytes() > MAX_FRAME_BYTES) {
                throw new IllegalArgumentException("库存帧超出资源预算");
            }
        }
        buf.writeVarInt(frame.removed().size());
        for (var id : frame.removed()) buf.writeVarInt(id);
        if (buf.readableBytes() > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("库存帧超出资源预算");
        }
    }

    public static TerminalFrame read(RegistryFriendlyByteBuf buf) {
        // Rejects an oversized buffer before any parsing.
        if (buf.readableBytes() > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("库存帧超出资源预算");
        }
        long revision = buf.readVarLong();
        long base = buf.readVarLong();
        // The revision must be positive and the base strictly lower. A full frame therefore still
        // needs a base, such as 0, below its revision.
        if (revision <= 0 || base < 0 || base >= revision) {
            throw new IllegalArgumentException("库存帧版本无效");
        }
        boolean full = buf.readBoolean();
        boolean active = buf.readBoolean();
        boolean covered = buf.readBoolean();
        int changeCount = boundedCount(buf);
        var changes = new ArrayList<TerminalEntry>(changeCount);
        for (int i = 0; i < changeCount; i++) {
            int id = buf.readVarInt();
            if (id < 0) throw new IllegalArgumentException("条目编号无效");
            var key = AEKey.STREAM_CODEC.decode(buf);
            var amount = readAmount(buf);
            boolean craftable = buf.readBoolean();
            // A presence flag precedes the long, matching write(), so null survives the round
            // trip.
            Long unverified = buf.readBoolean() ? buf.readLong() : null;
            changes.add(new TerminalEntry(id, key, amount, craftable, unverified));
        }
        int removeCount = boundedCount(buf);
        var removed = new ArrayList<Integer>(removeCount);
        for (int i = 0; i < removeCount; i++) {
            int id = buf.readVarInt();
            if (id < 0) throw new IllegalArgumentException("删除条目编号无效");
            removed.add(id);
        }
        // The frame must consume the buffer exactly; any leftover byte means a mismatched
        // encoding.
        if (buf.isReadable()) throw new IllegalArgumentException("库存帧尾部多余数据");
        return new TerminalFrame(revision, base, full, active, covered, changes, removed);
    }

    /**
     * Validates a count before it is used to presize an ArrayList, so a bad varint cannot allocate
     * a huge list.
     */
    private static int boundedCount(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count < 0 || count > MAX_ENTRIES) throw new IllegalArgumentException("库存帧条目超出预算");
        return count;
    }
}

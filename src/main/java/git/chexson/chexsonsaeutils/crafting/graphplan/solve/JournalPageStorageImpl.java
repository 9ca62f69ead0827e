/*
 * Keeps a stack of journal pages in a temporary file, each holding a slice of parallel row arrays
 * plus tails of a double array and a number array. A push writes a page at the current end and
 * records its start offset; a pop reads back the most recent page and moves the end back to where
 * that page started, so the next push overwrites it. Object references are never serialized: each
 * is swapped for an index into an in-memory list, and that index is resolved again on pop. The
 * file is deleted on close.
 */
package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;

final class JournalPageStorageImpl implements JournalPageStorage {
    private final Path path;
    private final RandomAccessFile file;
    private final LongArrayList offsets = new LongArrayList();
    private final IdentityHashMap<Object, Integer> referenceIds = new IdentityHashMap<>();
    private final ArrayList<Object> references = new ArrayList<>();
    private long end;

    JournalPageStorageImpl() {
        try {
            this.path = Files.createTempFile("chexsonsaeutils-plan-", ".journal");
            // If opening the file fails, the temp file created just above is deleted before
            // rethrowing, so no empty journal is left behind.
            try {
                this.file = new RandomAccessFile(path.toFile(), "rw");
            } catch (IOException failure) {
                Files.deleteIfExists(path);
                throw failure;
            }
        } catch (IOException failure) {
            throw failed("创建", failure);
        }
    }

    /**
     * Ids are positions in references and are matched by identity, so two equal but distinct
     * objects get two ids. Null maps to -1. Every referenced object stays held in memory until
     * close.
     */
    private int referenceId(Object ref) {
        if (ref == null) return -1;
        var existing = referenceIds.get(ref);
        if (existing != null) return existing;
        var id = references.size();
        references.add(ref);
        referenceIds.put(ref, id);
        return id;
    }

    @Override
    public void pushRange(int[] kinds, int[] keyIds, Object[] refs, long[] deltas, double[] doubles,
                          Object[] values, Slice slice) {
        try {
            // The channel shares the file pointer of the RandomAccessFile, so seeking here places
            // the stream at the end of the last live page.
            file.seek(end);
            var out = new DataOutputStream(new BufferedOutputStream(
                    Channels.newOutputStream(file.getChannel()), 65536
            ));
            // Page layout: row count, then per row kind, key id, reference id and delta; then the
            // double count and doubles; then the value count and tagged values.
            out.writeInt(slice.rowCount());
            for (var i = slice.rowStart(); i < slice.rowStart() + slice.rowCount(); i++) {
                out.writeInt(kinds[i]);
                out.writeInt(keyIds[i]);
                out.writeInt(referenceId(refs[i]));
                out.writeLong(deltas[i]);
            }
            out.writeInt(slice.doubleCount());
            for (var i = slice.doubleStart(); i < slice.doubleStart() + slice.doubleCount(); i++) {
                out.writeDouble(doubles[i]);
            }
            out.writeInt(slice.valueCount());
            for (var i = slice.valueStart(); i < slice.valueStart() + slice.valueCount(); i++) {
                writeValue(out, values[i]);
            }
            // The stream is only flushed, not closed, because closing a channel stream closes the
            // channel and the file with it. After the flush the file pointer marks the end of this
            // page.
            out.flush();
            offsets.add(end);
            end = file.getFilePointer();
        } catch (IOException failure) {
            throw failed("写入", failure);
        }
    }

    @Override
    public Tops pop(int[] kinds, int[] keyIds, Object[] refs, long[] deltas, double[] doubles, Object[] values) {
        if (offsets.isEmpty()) throw new IllegalStateException("No journal page to restore");
        var offset = offsets.removeLong(offsets.size() - 1);
        try {
            file.seek(offset);
            var in = new DataInputStream(new BufferedInputStream(
                    Channels.newInputStream(file.getChannel()), 65536));
            // Pop restores exactly kinds.length rows, so a page pushed with a different row count
            // is rejected instead of being misread.
            if (in.readInt() != kinds.length) {
                throw new IOException("Journal page size mismatch");
            }
            for (var i = 0; i < kinds.length; i++) {
                kinds[i] = in.readInt();
                keyIds[i] = in.readInt();
                var id = in.readInt();
                refs[i] = id < 0 ? null : references.get(id);
                deltas[i] = in.readLong();
            }
            var doubleCount = in.readInt();
            // Doubles and values are written from index 0, and the counts are returned in Tops so
            // the caller knows how much of each array was filled.
            for (var i = 0; i < doubleCount; i++) doubles[i] = in.readDouble();
            var valueCount = in.readInt();
            for (var i = 0; i < valueCount; i++) values[i] = readValue(in);
            // The read-ahead buffer may go past this page, which does not matter because the next
            // push seeks to end again.
            end = offset;
            return new Tops(doubleCount, valueCount);
        } catch (IOException failure) {
            throw failed("读取", failure);
        }
    }

    /**
     * Tag 0 is null, 1 is BigInteger, and 2 is BigDecimal with its scale. For example, 1.50 is
     * written as tag 2, scale 2 and unscaled 150, whose two's-complement bytes take length 2
     * because of the leading sign byte.
     */
    private static void writeValue(DataOutput out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(0);
            return;
        }
        BigInteger integer;
        if (value instanceof BigInteger bigInteger) {
            out.writeByte(1);
            integer = bigInteger;
        } else if (value instanceof BigDecimal bigDecimal) {
            out.writeByte(2);
            out.writeInt(bigDecimal.scale());
            integer = bigDecimal.unscaledValue();
        } else {
            throw new IOException("Unsupported journal value: " + value.getClass().getName());
        }
        var bytes = integer.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static Object readValue(DataInput in) throws IOException {
        var type = in.readUnsignedByte();
        if (type == 0) return null;
        if (type != 1 && type != 2) throw new IOException("Unknown journal value type: " + type);
        var scale = type == 2 ? in.readInt() : 0;
        var length = in.readInt();
        // toByteArray returns at least one byte even for zero, so a length of zero or less can
        // only come from a corrupt page.
        if (length <= 0) throw new IOException("Invalid journal integer length: " + length);
        var bytes = new byte[length];
        in.readFully(bytes);
        var number = new BigInteger(bytes);
        return type == 1 ? number : new BigDecimal(number, scale);
    }

    @Override public int pageCount() { return offsets.size(); }
    @Override public Path path() { return path; }

    @Override
    public void close() {
        // The file is closed and deleted even if one step fails. The first error is kept and the
        // second is attached as suppressed. Memory state is cleared before anything is thrown.
        IOException failure = null;
        try {
            file.close();
        } catch (IOException exception) {
            failure = exception;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            if (failure == null) failure = exception;
            else failure.addSuppressed(exception);
        }
        references.clear();
        referenceIds.clear();
        offsets.clear();
        if (failure != null) throw failed("删除", failure);
    }

    /**
     * Logs the failure and returns the exception for the caller to throw, so callers write it as
     * throw failed(...).
     */
    private static UncheckedIOException failed(String operation, IOException failure) {
        LogUtils.getLogger().error("低内存规划日志{}失败", operation, failure);
        return new UncheckedIOException("Planning journal " + operation + " failed", failure);
    }
}

package git.chexson.chexsonsaeutils.crafting.graphplan.solve;

import java.nio.file.Path;

/**
 * Spill storage for journal pages; pages are popped newest first.
 */
interface JournalPageStorage extends AutoCloseable {
    /**
     * Each call returns a new storage. The caller owns it and must close it.
     */
    static JournalPageStorage open() {
        return new JournalPageStorageImpl();
    }

    /** Spills a whole page. */
    default void push(
            int[] kinds,
            int[] keyIds,
            Object[] refs,
            long[] deltas,
            double[] doubles,
            int doubleCount,
            Object[] values,
            int valueCount
    ) {
        // A whole page spans kinds.length rows, so every row column must be at least that long.
        // Doubles and values start at 0.
        pushRange(kinds, keyIds, refs, deltas, doubles, values,
                new Slice(0, kinds.length, 0, doubleCount, 0, valueCount));
    }

    /** Spills the given slice of the columns as one page. */
    void pushRange(int[] kinds, int[] keyIds, Object[] refs, long[] deltas, double[] doubles, Object[] values, Slice slice);

    /** Restores the newest page into the buffers and returns its fill counts. */
    Tops pop(int[] kinds, int[] keyIds, Object[] refs, long[] deltas, double[] doubles, Object[] values);

    int pageCount();

    Path path();

    @Override
    void close();

    /**
     * Rows cover kinds, keyIds, refs and deltas together. Doubles and values have their own start
     * and count.
     */
    record Slice(int rowStart, int rowCount, int doubleStart, int doubleCount, int valueStart, int valueCount) {
    }

    /**
     * Fill counts of the doubles and values buffers after a pop.
     */
    record Tops(int doubles, int values) {
    }
}

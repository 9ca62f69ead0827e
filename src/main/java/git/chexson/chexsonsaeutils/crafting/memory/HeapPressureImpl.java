/*
 * Measures JVM heap headroom from Runtime's maximum, committed and free memory, keeping a fixed
 * reserve set at construction.
 */
package git.chexson.chexsonsaeutils.crafting.memory;

final class HeapPressureImpl implements HeapPressure {

    private final long reserveBytes;

    HeapPressureImpl(long reserveBytes) {
        if (reserveBytes < 0) {
            throw new IllegalArgumentException("Heap reserve must be nonnegative");
        }
        this.reserveBytes = reserveBytes;
    }

    @Override
    public Sample sample() {
        Runtime runtime = Runtime.getRuntime();
        return fromUsage(
                runtime.maxMemory(),
                runtime.totalMemory(),
                runtime.freeMemory(),
                reserveBytes
        );
    }

    /**
     * Example: maximum 1000, committed 600 and free 100 give used 500 and available 500. With a
     * configured reserve of 50, the reserve becomes 100.
     */
    static Sample fromUsage(long maximum, long committed, long free, long reserveBytes) {
        long used = Math.max(0L, committed - free);
        // The reserve is never less than a tenth of the maximum heap.
        return new Sample(
                Math.max(0L, maximum - used),
                Math.max(reserveBytes, maximum / 10L)
        );
    }
}

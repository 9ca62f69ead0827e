/*
 * Samples free heap against a reserve and decides whether an allocation must spill. The server
 * config chooses between a real sampler and the no-op one.
 */
package git.chexson.chexsonsaeutils.crafting.memory;

import git.chexson.chexsonsaeutils.config.PlanningServerConfig;

public interface HeapPressure {

    /**
     * Reports unlimited memory and no reserve, so needsSpill is false for every allocation below
     * Long.MAX_VALUE.
     */
    HeapPressure NONE = () -> new Sample(Long.MAX_VALUE, 0L);

    Sample sample();

    static HeapPressure configured() {
        return PlanningServerConfig.autoSpill()
                ? new HeapPressureImpl(PlanningServerConfig.heapReserveMiB() * 1_048_576L)
                : NONE;
    }

    record Sample(long availableBytes, long reserveBytes) {
        public boolean needsSpill(long allocationBytes) {
            if (allocationBytes < 0) {
                throw new IllegalArgumentException("Heap allocation estimate must be nonnegative");
            }
            // Example: available 500 and reserve 100 leave 400 of headroom, so an allocation of
            // 399 does not spill but 400 does.
            return availableBytes <= reserveBytes || allocationBytes >= availableBytes - reserveBytes;
        }
    }
}

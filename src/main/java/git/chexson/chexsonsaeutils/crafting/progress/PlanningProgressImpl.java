/*
 * Tracks a phase name and a running step count, and publishes each change as a new Snapshot in a
 * volatile field that other threads can read. Elapsed time is measured from construction and is
 * filled in only by snapshot().
 */
package git.chexson.chexsonsaeutils.crafting.progress;

public final class PlanningProgressImpl implements PlanningProgress {
    private final long started = System.nanoTime();
    private volatile Snapshot latest = new Snapshot("QUEUED", 0L, 0L);
    private long steps;

    public void phase(String name) {
        // The step count carries over across phase changes.
        this.latest = new Snapshot(name, this.steps, 0L);
    }

    public void advance(long count) {
        if (count < 0L) {
            throw new IllegalArgumentException("Progress count must be nonnegative");
        }
        // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
        this.steps = Math.addExact(this.steps, count);
        this.latest = new Snapshot(this.latest.phase(), this.steps, 0L);
    }

    @Override
    public Snapshot snapshot() {
        Snapshot value = this.latest;
        return new Snapshot(value.phase(), value.steps(), Math.max(0L, (System.nanoTime() - this.started) / 1_000_000L));
    }
}

// Stand-in for AE2's appeng.api.networking.ticking.TickRateModulation: how a tickable wants its rate changed after a
// call.
package appeng.api.networking.ticking;

public enum TickRateModulation {
    /** The slowest rate. */
    IDLE,
    /** A little slower. */
    SLOWER,
    /** Unchanged. */
    SAME,
    /** A little faster. */
    FASTER,
    /** The fastest rate. */
    URGENT,
    /** No more calls. */
    SLEEP
}

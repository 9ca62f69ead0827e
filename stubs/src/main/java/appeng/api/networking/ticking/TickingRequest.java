// Stand-in for AE2's appeng.api.networking.ticking.TickingRequest: the fastest and slowest rate (ticks between calls)
// a tickable wants, and whether it starts asleep.
package appeng.api.networking.ticking;

public record TickingRequest(int minTickRate, int maxTickRate, boolean isSleeping) {
    public TickingRequest {
        if (minTickRate < 1 || maxTickRate < minTickRate) {
            throw new IllegalArgumentException("Bad tick rates " + minTickRate + ".." + maxTickRate);
        }
    }
}

/*
 * Shares one inventory snapshot per grid among sessions, and rebuilds it at most once per
 * five-tick window of overworld game time. acquire and release keep a per-grid user count, and the
 * last release also drops that grid's snapshot. Both maps use weak keys, so a grid with no other
 * references can be collected.
 */
package git.chexson.chexsonsaeutils.terminal.runtime;

import appeng.api.networking.IGrid;

import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventoryReader;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventorySnapshot;

import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public final class TerminalSnapshotCache {
    private static final WeakHashMap<IGrid, Cached> CACHE = new WeakHashMap<>();
    private static final WeakHashMap<IGrid, Integer> USERS = new WeakHashMap<>();

    public static void acquire(IGrid grid) {
        USERS.merge(grid, 1, Integer::sum);
    }

    public static void release(IGrid grid) {
        Integer count = USERS.get(grid);
        // A release without a matching acquire throws.
        if (count == null) throw new IllegalStateException("未注册的精确终端订阅");
        if (count == 1) {
            USERS.remove(grid);
            CACHE.remove(grid);
        } else {
            USERS.put(grid, count - 1);
        }
    }

    private TerminalSnapshotCache() {
    }

    public static TerminalInventorySnapshot read(IGrid grid, MinecraftServer server, TerminalInventoryReader reader) {
        // Game times 0 to 4 fall in window 0 and 5 to 9 in window 1, so reads within one window
        // reuse the stored snapshot.
        long tick = server.overworld().getGameTime() / 5L;
        Cached cached = CACHE.get(grid);
        if (cached == null || tick != cached.tick) {
            cached = new Cached(tick, reader.read(grid, server));
            CACHE.put(grid, cached);
        }
        return cached.snapshot;
    }

    public static void clear() {
        CACHE.clear();
        USERS.clear();
    }

    private record Cached(long tick, TerminalInventorySnapshot snapshot) {}
}

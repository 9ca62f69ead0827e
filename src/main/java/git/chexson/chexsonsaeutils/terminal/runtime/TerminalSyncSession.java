/*
 * Drives one terminal menu's exact-amount sync. Each tick it follows the menu's current grid,
 * reads a shared snapshot, diffs it against the entries last sent, encodes a TerminalFrame and
 * passes its bytes to the sink as chunks. Keys get integer ids that stay fixed while the key
 * remains visible, so frames can refer to entries by id. Only one encoded frame is held at a time,
 * and the next collection waits until it is fully chunked and five ticks have passed. A collection
 * failure sends an empty full frame and marks the session failed until a collection succeeds.
 */
package git.chexson.chexsonsaeutils.terminal.runtime;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.menu.me.common.MEStorageMenu;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.terminal.storage.StorageAmount;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventoryReader;
import git.chexson.chexsonsaeutils.terminal.storage.TerminalInventorySnapshot;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalEntry;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrame;
import git.chexson.chexsonsaeutils.terminal.sync.TerminalFrameCodec;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** 把 AE2 网络状态映射为分块发送的终端帧。 */
public final class TerminalSyncSession {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One slice of an encoded frame; index and count place it among the chunks that share its
     * nonce and revision.
     */
    public record Chunk(UUID nonce, long revision, int index, int count, byte[] data) {}

    private final UUID nonce;
    private final boolean itemsOnly;
    /**
     * Entries of the last sent frame by key, used as the baseline for the next delta.
     */
    private Map<AEKey, TerminalEntry> previous = Map.of();
    /**
     * Id lookup over the last sent entries, used by entry().
     */
    private Map<Integer, TerminalEntry> byId = Map.of();
    /**
     * Ids given to keys, cut back after each sent frame to the keys that frame contained.
     */
    private final Map<AEKey, Integer> ids = new HashMap<>();
    /**
     * Ids are never reused; incrementExact throws on overflow, and the tick's catch turns that
     * into a failed frame.
     */
    private int nextId;
    private IGrid grid;
    private long revision;
    private long nextTick;
    /**
     * When set, the next frame resends every entry and is marked full.
     */
    private boolean full = true;
    private boolean active;
    private boolean covered;
    private boolean connectedPreviously;
    private boolean failed;
    /**
     * Encoded frame still being sent; offset counts the bytes already handed out as chunks.
     */
    private byte[] pending;
    private int offset;

    public TerminalSyncSession(UUID nonce) {
        this(nonce, true);
    }

    public TerminalSyncSession(UUID nonce, boolean itemsOnly) {
        this.nonce = nonce;
        this.itemsOnly = itemsOnly;
    }

    public UUID nonce() {
        return nonce;
    }

    /**
     * Drops any half-sent frame and resets nextTick, so the next tick collects at once and sends a
     * full frame.
     */
    public void requestFull() {
        full = true;
        pending = null;
        nextTick = 0L;
    }

    public TerminalEntry entry(int id) {
        return byId.get(id);
    }

    public boolean active() {
        return active && !failed;
    }

    public boolean ownsGrid(IGrid current) {
        return grid == current && active();
    }

    public void tick(MEStorageMenu menu, TerminalInventoryReader reader, Consumer<Chunk> sink) {
        var player = (ServerPlayer) menu.getPlayer();
        var node = menu.getGridNode();
        boolean connected = node != null && node.isOnline() && menu.getLinkStatus().connected();
        var currentGrid = connected ? node.getGrid() : null;
        // When the grid changes, the cache reference moves over (release before acquire) and ids
        // from the old grid are discarded.
        if (currentGrid != grid) {
            if (grid != null) TerminalSnapshotCache.release(grid);
            grid = currentGrid;
            ids.clear();
            byId = Map.of();
            active = false;
            if (grid != null) TerminalSnapshotCache.acquire(grid);
            requestFull();
        }
        // Any change in link state also forces a full frame.
        if (connected != connectedPreviously) {
            connectedPreviously = connected;
            requestFull();
        }
        long tick = player.level().getGameTime();
        // No new collection while a frame is still being chunked.
        if (pending == null && tick >= nextTick) {
            nextTick = tick + 5L;
            try {
                // A disconnected menu uses an empty snapshot whose covered flag is false.
                var snapshot = connected
                        ? TerminalSnapshotCache.read(grid, player.server, reader)
                        : new TerminalInventorySnapshot(Map.of(), Map.of(), Set.of(), false);
                // The keys are the union of stored, unverified and craftable keys, checked against
                // the entry budget before any entry is built.
                var keys = new HashSet<>(snapshot.amounts().keySet());
                keys.addAll(snapshot.unverified().keySet());
                keys.addAll(snapshot.craftables());
                // 限制单个快照的条目数量。
                if (keys.size() > TerminalFrameCodec.MAX_ENTRIES) throw new IllegalArgumentException("终端库存条目超出预算");
                var updated = new HashMap<AEKey, TerminalEntry>();
                for (var key : keys) {
                    // Skips a key if it is not visible, or if this session is items-only and the
                    // key is not an item key.
                    if (itemsOnly && !(key instanceof AEItemKey) || !menu.isKeyVisible(key)) continue;
                    int id = ids.computeIfAbsent(key, ignored -> {
                        int assigned = nextId;
                        nextId = Math.incrementExact(nextId);
                        return assigned;
                    });
                    updated.put(key, new TerminalEntry(id, key,
                            snapshot.amounts().getOrDefault(key, StorageAmount.ZERO),
                            snapshot.craftables().contains(key), snapshot.unverified().get(key)));
                }
                // A full frame counts every entry as changed; otherwise only entries that differ
                // from the last sent ones count. Example: previous {A:5} and updated {A:5, B:1}
                // give changes [B] and nothing removed.
                var changes = updated.values().stream()
                        .filter(entry -> full || !entry.equals(previous.get(entry.key()))).toList();
                var removed = previous.values().stream().filter(entry -> !updated.containsKey(entry.key()))
                        .map(TerminalEntry::id).toList();
                // A frame is built only when entries changed, a full resend is due, or the active
                // or covered flag differs from the last frame.
                if (full || !changes.isEmpty() || !removed.isEmpty() || active != connected || covered != snapshot.covered()) {
                    var frame = new TerminalFrame(revision + 1L, revision, full, connected,
                            snapshot.covered(), changes, removed);
                    // The buffer is capped at MAX_FRAME_BYTES, so an oversized frame throws during
                    // write and is handled by the catch below.
                    var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(256, TerminalFrameCodec.MAX_FRAME_BYTES),
                            player.registryAccess());
                    try {
                        TerminalFrameCodec.write(buf, frame);
                        pending = new byte[buf.readableBytes()];
                        buf.readBytes(pending);
                    } finally {
                        buf.release();
                    }
                    // Baseline state is updated only after encoding succeeds, so a failed write
                    // leaves the previous frame as the base.
                    revision++;
                    offset = 0;
                    previous = Map.copyOf(updated);
                    full = false;
                    var index = new HashMap<Integer, TerminalEntry>();
                    updated.values().forEach(entry -> index.put(entry.id(), entry));
                    byId = Map.copyOf(index);
                    // Keys that left the snapshot lose their ids; if such a key comes back, it is
                    // given a new id.
                    ids.keySet().retainAll(updated.keySet());
                    active = connected;
                    covered = snapshot.covered();
                }
                failed = false;
            } catch (RuntimeException failure) {
                // Only the first failure of a run is logged; failed stays set until a collection
                // succeeds.
                if (!failed) LOGGER.error("精确终端采集失败: menu={}, session={}", menu.containerId, nonce, failure);
                failed = true;
                // With all sent state cleared and full set, the next successful collection sends
                // every entry again.
                active = false;
                previous = Map.of();
                byId = Map.of();
                ids.clear();
                full = true;
                var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(256, TerminalFrameCodec.MAX_FRAME_BYTES),
                        player.registryAccess());
                try {
                    // The failure frame bumps the revision, uses base revision 0 and is full,
                    // inactive, uncovered and empty.
                    TerminalFrameCodec.write(buf, new TerminalFrame(++revision, 0L, true, false, false, List.of(), List.of()));
                    pending = new byte[buf.readableBytes()];
                    buf.readBytes(pending);
                    offset = 0;
                } finally {
                    buf.release();
                }
            }
        }
        if (pending != null) {
            // One chunk goes out per tick, starting in the tick that encoded the frame. With a
            // chunk size of 1000, a 2500-byte frame goes out as chunks 0, 1 and 2 of count 3, and
            // the last one holds 500 bytes.
            int index = offset / TerminalFrameCodec.CHUNK_BYTES;
            int count = (pending.length + TerminalFrameCodec.CHUNK_BYTES - 1) / TerminalFrameCodec.CHUNK_BYTES;
            int end = Math.min(pending.length, offset + TerminalFrameCodec.CHUNK_BYTES);
            sink.accept(new Chunk(nonce, revision, index, count, Arrays.copyOfRange(pending, offset, end)));
            offset = end;
            if (offset == pending.length) pending = null;
        }
    }

    /**
     * Releases the cache reference and forgets the sent state; a later tick would acquire the grid
     * again and request a full frame.
     */
    public void close() {
        if (grid != null) {
            TerminalSnapshotCache.release(grid);
            grid = null;
        }
        previous = Map.of();
        byId = Map.of();
        ids.clear();
        pending = null;
        active = false;
    }
}

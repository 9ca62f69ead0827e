/*
 * Builds a terminal snapshot by walking every online grid node, letting exactly one discovery list
 * its mounts, and keying those mounts by identity so a source reached twice is caught. Totals come
 * either from summing mounts directly or, when a network-wide reading is supplied, from that
 * reading with each adapter-covered mount's long contribution swapped for its exact amount. Keys
 * held by mounts no adapter can read, and storage-providing nodes nothing covers, leave results
 * unproven, and confirmReadings then falls back to the grid's cached longs for those keys.
 */
package git.chexson.chexsonsaeutils.terminal.storage;

import appeng.api.networking.IGrid;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageProvider;
import appeng.me.cells.BasicCellInventory;

import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

public final class TerminalInventoryReaderImpl implements TerminalInventoryReader {
    private final List<StorageMountDiscovery> discoveries;
    private final List<ExactStorageAdapter> adapters;
    /**
     * May be null; null selects direct aggregation and disables the covers and
     * observesExactAmounts checks.
     */
    private final NetworkExactInventory networkExact;

    public TerminalInventoryReaderImpl(
            List<StorageMountDiscovery> discoveries,
            List<ExactStorageAdapter> adapters
    ) {
        // This form reads totals only from discovered mounts.
        this(discoveries, adapters, null);
    }

    public TerminalInventoryReaderImpl(
            List<StorageMountDiscovery> discoveries,
            List<ExactStorageAdapter> adapters,
            NetworkExactInventory networkExact
    ) {
        this.discoveries = List.copyOf(discoveries);
        this.adapters = List.copyOf(adapters);
        this.networkExact = networkExact;
    }

    @Override
    public TerminalInventorySnapshot read(IGrid grid, MinecraftServer server) {
        // Insertion-ordered so mounts are processed later in discovery order, and keyed by
        // identity so one source reached twice is kept once.
        var mounts = new LinkedHashMap<Object, StorageMount>();
        // Stays true only while each storage-providing node is either enumerated by a discovery or
        // covered by the network reading.
        boolean sourcesLocated = true;
        for (var node : grid.getNodes()) {
            if (!node.isOnline()) {
                continue;
            }
            var matches = this.discoveries.stream().filter(d -> d.supports(node)).toList();
            // A node matched by more than one discovery could have its cells counted twice, so it
            // is rejected outright.
            if (matches.size() > 1) {
                throw new IllegalStateException("存储主机发现重复注册");
            }
            if (matches.isEmpty()) {
                // A storage provider nobody can enumerate leaves the totals unproven.
                if (node.getService(IStorageProvider.class) != null
                        && (this.networkExact == null || !this.networkExact.covers(node))) {
                    sourcesLocated = false;
                }
                continue;
            }
            for (var mount : matches.getFirst().discover(node)) {
                // A second mount with the same identity is accepted only when it exposes the very
                // same visible inventory object; otherwise one source would feed two different
                // views and its contribution could not be attributed.
                var prior = mounts.putIfAbsent(identity(mount), mount);
                if (prior != null && prior.visible() != mount.visible()) {
                    throw new IllegalStateException("同一存储身份出现在不同挂载，无法证明唯一贡献");
                }
            }
        }
        // With a network reading, totals start from it and are corrected per mount; without one,
        // they are just the sum of the mounts.
        var totals = this.networkExact == null
                ? aggregate(mounts.values(), server)
                : reconcile(this.networkExact.read(grid), mounts.values(), server);
        // Collects keys held by mounts that are neither basic cells nor adapter-readable, because
        // aggregate skips those mounts and totals for their keys cannot be proven.
        var unknownKeys = new HashSet<AEKey>();
        for (var mount : mounts.values()) {
            if (!(mount.original() instanceof BasicCellInventory)
                    && this.adapters.stream().noneMatch(a -> a.supports(mount.original()))) {
                for (var entry : mount.visible().getAvailableStacks()) {
                    // Zero entries are ignored, so an empty unreadable mount does not taint any
                    // key.
                    if (entry.getLongValue() != 0L) {
                        unknownKeys.add(entry.getKey());
                    }
                }
            }
        }
        // Amounts derived from mounts alone; with a network reading these differ from totals and
        // act as an independent check in confirmReadings.
        var known = this.networkExact == null ? totals : aggregate(mounts.values(), server);
        return confirmReadings(
                totals,
                known,
                grid.getStorageService().getCachedInventory(),
                unknownKeys,
                sourcesLocated,
                grid.getCraftingService().getCraftables(key -> true)
        );
    }

    /**
     * Decides per key whether the computed total can be shown as proven, going over every key
     * found in totals or in the cached inventory.
     */
    public TerminalInventorySnapshot confirmReadings(
            Map<AEKey, StorageAmount> totals,
            Map<AEKey, StorageAmount> known,
            KeyCounter cached,
            Set<AEKey> unknownKeys,
            boolean sourcesLocated,
            Set<AEKey> craftables
    ) {
        var amounts = new HashMap<>(totals);
        var unverified = new HashMap<AEKey, Long>();
        var keys = new HashSet<>(totals.keySet());
        keys.addAll(cached.keySet());
        for (var key : keys) {
            var independent = known.get(key);
            // A key is proven when mounts alone give an unbounded amount, or, with a network
            // reading, exactly the reconciled total. For example, mounts giving 64 against a
            // reconciled 64 is proven even if some sources were unlocated, while a reconciled 100
            // is not.
            boolean proven = independent != null && (independent.unbounded()
                    || this.networkExact != null && independent.equals(totals.get(key)));
            // Unproven keys fall back to the cached amount and keep only an independently known exact value.
            if (!proven && (!sourcesLocated || unknownKeys.contains(key) || !totals.containsKey(key))) {
                // KeyCounter.get yields 0 for keys it lacks, so a key present only in totals is
                // recorded as unverified with zero.
                unverified.put(key, cached.get(key));
                if (independent != null) {
                    amounts.put(key, independent);
                } else {
                    amounts.remove(key);
                }
            }
        }
        // Covered is true only when every storage node was located and no mount held unreadable
        // keys; proven keys do not change it.
        return new TerminalInventorySnapshot(
                amounts,
                unverified,
                craftables,
                sourcesLocated && unknownKeys.isEmpty()
        );
    }

    /**
     * Starts from the network-wide baseline and, for each distinct adapter-readable mount the
     * network reading does not already observe exactly, replaces the mount's visible long with its
     * exact amount.
     */
    public Map<AEKey, StorageAmount> reconcile(
            Map<AEKey, StorageAmount> baseline,
            Collection<StorageMount> mounts,
            MinecraftServer server
    ) {
        var result = new HashMap<>(baseline);
        var seen = new HashSet<>();
        for (var mount : mounts) {
            // A second mount with the same identity is skipped so its correction is applied once.
            if (!seen.add(identity(mount))) {
                continue;
            }
            var matches = this.adapters.stream().filter(a -> a.supports(mount.original())).toList();
            if (matches.size() > 1) {
                throw new IllegalStateException("精确数量适配重复注册");
            }
            // Mounts the network already counts exactly need no correction, and mounts without an
            // adapter keep their baseline contribution.
            if (matches.isEmpty()
                    || this.networkExact != null && this.networkExact.observesExactAmounts(mount.visible())) {
                continue;
            }
            var exact = matches.getFirst().read(mount.original(), server);
            var visible = new KeyCounter();
            mount.visible().getAvailableStacks(visible);
            // Swap each mount's visible long contribution for its exact amount.
            for (var entry : visible) {
                var prior = result.get(entry.getKey());
                // Each visible key must appear in the exact snapshot and agree with it before this
                // key's baseline is changed; any mismatch throws and discards the whole result.
                var replacement = Objects.requireNonNull(exact.get(entry.getKey()), "精确快照缺少可见键");
                verifyVisible(entry.getLongValue(), replacement);
                // A visible key missing from the baseline means the network reading did not
                // include this mount.
                if (prior == null) {
                    throw new IllegalStateException("实际网络采集缺少已挂载单元");
                }
                // Example: a baseline of 200 with this mount showing 64 and exact 64 stays 200 -
                // 64 + 64 = 200; with exact 10^20 the mount shows Long.MAX_VALUE, giving 200 -
                // Long.MAX_VALUE + 10^20. An unbounded replacement makes the key unbounded, and an
                // unbounded baseline stays unbounded.
                if (replacement.unbounded()) {
                    result.put(entry.getKey(), StorageAmount.infinite());
                } else if (!prior.unbounded()) {
                    result.put(entry.getKey(), StorageAmount.finite(prior.value()
                            .subtract(BigInteger.valueOf(entry.getLongValue()))
                            .add(replacement.value())));
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Sums distinct mounts directly, using the adapter's exact amounts where an adapter exists and
     * visible longs only for basic cells; keys of any other mount are left out.
     */
    public Map<AEKey, StorageAmount> aggregate(Collection<StorageMount> mounts, MinecraftServer server) {
        var result = new HashMap<AEKey, StorageAmount>();
        var seen = new HashSet<>();
        for (var mount : mounts) {
            if (!seen.add(identity(mount))) {
                continue;
            }
            var visible = new KeyCounter();
            mount.visible().getAvailableStacks(visible);
            var matches = this.adapters.stream().filter(a -> a.supports(mount.original())).toList();
            if (matches.size() > 1) {
                throw new IllegalStateException("精确数量适配重复注册");
            }
            // Without an adapter the exact map is empty, so every key takes the visible-long path
            // below.
            var exact = matches.isEmpty() ? Map.<AEKey, StorageAmount>of() : matches.getFirst().read(mount.original(), server);
            for (var entry : visible) {
                var key = entry.getKey();
                var value = exact.get(key);
                if (value == null) {
                    // With an adapter, a visible key missing from its snapshot throws.
                    if (!matches.isEmpty()) {
                        throw new IllegalStateException("可见库存未包含于精确快照");
                    }
                    // Non-basic mounts without an adapter contribute nothing here; read records
                    // their keys as unknown instead.
                    if (!(mount.original() instanceof BasicCellInventory)) {
                        continue;
                    }
                    // A negative long from a basic cell is treated as wrap-around and rejected.
                    if (entry.getLongValue() < 0) {
                        throw new IllegalStateException("单来源库存回绕");
                    }
                    value = StorageAmount.finite(BigInteger.valueOf(entry.getLongValue()));
                }
                if (!matches.isEmpty()) {
                    // Adapter values are checked against what the mount shows; basic-cell values
                    // come from the visible long itself, so they need no check.
                    verifyVisible(entry.getLongValue(), value);
                }
                // Zero finite amounts are dropped, so keys with nothing stored do not appear in
                // the result.
                if (value.unbounded() || value.value().signum() > 0) {
                    result.merge(key, value, StorageAmount::add);
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Uses the adapter's identity when exactly one adapter supports the raw inventory, and
     * otherwise the mount's own identity; a null adapter identity throws.
     */
    private Object identity(StorageMount mount) {
        var matches = this.adapters.stream().filter(a -> a.supports(mount.original())).toList();
        if (matches.size() > 1) {
            throw new IllegalStateException("精确数量适配重复注册");
        }
        return matches.isEmpty() ? mount.identity() : Objects.requireNonNull(matches.getFirst().identity(mount));
    }

    // The visible long must equal the exact amount clamped to Long.MAX_VALUE.
    private static void verifyVisible(long visible, StorageAmount exact) {
        // Example: exact 5 expects 5, while exact 2^70 or unbounded expects Long.MAX_VALUE; after
        // the min, longValueExact cannot overflow.
        long expected = exact.unbounded() ? Long.MAX_VALUE
                : exact.value().min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
        if (visible != expected) {
            throw new IllegalStateException("挂载改变了数量，精确适配无法证明可见贡献");
        }
    }
}

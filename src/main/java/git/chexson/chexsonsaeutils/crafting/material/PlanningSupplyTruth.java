/*
 * Builds a per-key side table that corrects the long-capped network tally. Keys with a confirmed
 * unbounded source map to UNBOUNDED, and keys whose exact supply differs from or exceeds the long
 * reading map to that exact amount. capture either copies an ExactNetworkSupply snapshot from the
 * storage view, or scans powered IChestOrDrive hosts through scanNetworkCells and recomputes
 * supply only for keys whose aggregate reading may understate. withRemaining derives a new
 * instance instead of changing this one, and supplyOf resolves a key against the table, falling
 * back to the caller's long reading.
 */
package git.chexson.chexsonsaeutils.crafting.material;

import appeng.api.config.Actionable;
import appeng.api.implementations.blockentities.IChestOrDrive;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.api.storage.ExactNetworkSupply;
import git.chexson.chexsonsaeutils.api.storage.UnboundedStorageSupply;
import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.bigint.WideKeyCounter;
import git.chexson.chexsonsaeutils.cell.WideSupplySource;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * 网络原料盘点的<strong>补充真相</strong>：{@code KeyCounter} 以 long 为上限，超出它视野的供给
 * （无限源、大于 long 的宽域供给）在这里补回。
 *
 * <p>侧表只收纳两类值：无限标记（{@link #UNBOUNDED}）与不同于 long 读数的精确供给；
 * 没有侧表值的键回退到 long 盘点读数。
 */
public final class PlanningSupplyTruth {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Has no side-table entries, no unbounded keys and zero counts; capture returns it whenever
     * there is nothing to add.
     */
    public static final PlanningSupplyTruth EMPTY = new PlanningSupplyTruth(Map.of(), 0);

    /** 无限供给在侧表中的代表值——远大于任何 long 量。 */
    static final PlanAmount UNBOUNDED =
            PlanAmount.of(new BigInteger("85070591730234615865843651857942052864"));

    /**
     * Key to exact or UNBOUNDED supply; a key absent here is answered by the long reading the
     * caller passes to supplyOf.
     */
    private final Map<AEKey, PlanAmount> wideSupplies;
    /**
     * Keys that supplyOf always answers with UNBOUNDED, and whose entries withRemaining never
     * overwrites.
     */
    private final Set<AEKey> unboundedSupplies;
    /**
     * In of() this is the number of entries, on the exact-snapshot path it is 1, and on the scan
     * path it is the number of WideSupplySource cells found.
     */
    private final int wideSourceCount;
    /** 本次扫描到的宿主数（观测用）。 */
    private final int scannedHostCount;
    /**
     * Counts non-null cells in powered hosts; zero on the exact-snapshot path, where no scan
     * happens.
     */
    private final int scannedCellCount;
    /** 本次盘点涉及的键数（观测用）。 */
    private final int tallyKeyCount;

    /**
     * Used by of() and EMPTY: no unbounded keys and zeroed scan statistics.
     */
    private PlanningSupplyTruth(Map<AEKey, PlanAmount> wideSupplies,
                                int wideSourceCount) {
        this(wideSupplies, wideSourceCount, Set.of(), 0, 0, 0);
    }

    private PlanningSupplyTruth(Map<AEKey, PlanAmount> wideSupplies,
                                int wideSourceCount,
                                Set<AEKey> unboundedSupplies,
                                int scannedHostCount,
                                int scannedCellCount,
                                int tallyKeyCount) {
        this.wideSupplies = wideSupplies;
        this.wideSourceCount = wideSourceCount;
        this.unboundedSupplies = unboundedSupplies;
        this.scannedHostCount = scannedHostCount;
        this.scannedCellCount = scannedCellCount;
        this.tallyKeyCount = tallyKeyCount;
    }

    /**
     * 单存储声明且模拟提取确认的无限键集（空 = 纯有限 / 非无限源存储）。
     */
    public static Set<AEKey> unboundedKeysOf(MEStorage cell) {
        // Only storages implementing UnboundedStorageSupply can declare unbounded keys. Each
        // declared key is kept only if a simulated extract of 1 returns exactly 1, so a declared
        // key that cannot deliver is dropped.
        if (cell instanceof UnboundedStorageSupply source) {
            HashSet<AEKey> result = new HashSet<>();
            for (AEKey key : source.unboundedSupplyKeys()) {
                // 模拟提取：只读查询，不发生真实提取。
                if (cell.extract(key, 1, Actionable.SIMULATE,
                        IActionSource.empty()) == 1L) {
                    result.add(key);
                }
            }
            return Set.copyOf(result);
        }
        return Set.of();
    }

    /**
     * 整网<strong>当前</strong>的无限键集（各宿主存储格报告的无限键之并）。
     */
    public static Set<AEKey> currentUnboundedSupplies(IGrid grid) {
        // Each key in the union has passed two simulated extracts: one on the cell and one on the
        // host's visible view of that slot.
        return Set.copyOf(scanNetworkCells(grid).unbounded());
    }

    public static PlanningSupplyTruth of(Map<AEKey, PlanAmount> wideSupplies) {
        // An empty input returns the shared EMPTY; otherwise the source count equals the number of
        // keys.
        Map<AEKey, PlanAmount> copy = Map.copyOf(wideSupplies);
        return copy.isEmpty() ? EMPTY : new PlanningSupplyTruth(copy, copy.size());
    }

    /**
     * 用剩余供给覆盖侧表中的键；无限键保持不变，负值抛出异常。
     */
    public PlanningSupplyTruth withRemaining(Map<AEKey, PlanAmount> remaining) {
        // Starts from the current table, so keys missing from remaining keep their old values.
        HashMap<AEKey, PlanAmount> supplies = new HashMap<>(wideSupplies);
        remaining.forEach((key, amount) -> {
            // A negative amount aborts the whole call before any new instance exists, so this one
            // is left unchanged.
            if (amount.compareTo(PlanAmount.ZERO) < 0) {
                throw new IllegalArgumentException("预览供给不能为负");
            }
            // A finite remaining value never replaces UNBOUNDED for an unbounded key. A zero is
            // stored as an entry, and supplyOf then returns zero rather than the long reading.
            if (!this.unboundedSupplies.contains(key)) {
                supplies.put(key, amount);
            }
        });
        // The unbounded set and scan statistics carry over unchanged.
        return new PlanningSupplyTruth(Map.copyOf(supplies), wideSourceCount,
                this.unboundedSupplies, scannedHostCount, scannedCellCount, this.tallyKeyCount);
    }

    public static PlanningSupplyTruth capture(@Nullable IGrid grid, @Nullable KeyCounter networkStock) {
        // Passing no storage view means the grid-scan route is always taken.
        return capture(grid, networkStock, null);
    }

    /**
     * 采集网络补充真相。
     *
     * <p>{@code storage} 若暴露 {@link ExactNetworkSupply}，则直接采用其精确快照，
     * 不再扫描网络节点。
     *
     * @param networkStock 当前网络可见原料总量（long 读数）；为 null 时返回 {@link #EMPTY}
     * @param storage 当前规划快照使用的存储视图
     */
    public static PlanningSupplyTruth capture(@Nullable IGrid grid,
                                              @Nullable KeyCounter networkStock,
                                              @Nullable MEStorage storage) {
        // This check runs before the snapshot path, so even an exact storage yields EMPTY when
        // there is no stock reading.
        if (networkStock == null) {
            return EMPTY;
        }
        if (storage instanceof ExactNetworkSupply exact) {
            ExactNetworkSupply.Snapshot snapshot = exact.readExactSupply();
            HashMap<AEKey, PlanAmount> wide = new HashMap<>();
            snapshot.finite().forEach((key, amount) -> {
                // Only finite amounts that differ from the long reading get an entry. A reading of
                // 100 and a snapshot of 100 store nothing, while a snapshot above Long.MAX_VALUE
                // against a saturated reading stores the exact value.
                if (!amount.equals(BigInteger.valueOf(networkStock.get(key)))) {
                    wide.put(key, PlanAmount.of(amount));
                }
            });
            // Runs after the finite loop, so a key present in both parts of the snapshot ends up
            // as UNBOUNDED.
            snapshot.unbounded().forEach(key -> wide.put(key, UNBOUNDED));
            // The key count adds both part sizes, so a key in both is counted twice; host and cell
            // counts stay zero because no scan ran.
            return new PlanningSupplyTruth(Map.copyOf(wide), 1,
                    snapshot.unbounded(), 0, 0, snapshot.finite().size() + snapshot.unbounded().size());
        }
        // The empty-stock check applies only to the scan route, because the exact path has already
        // returned.
        if (grid == null || networkStock.isEmpty()) {
            return EMPTY;
        }
        NetworkCellScan scan = scanNetworkCells(grid);
        Set<AEKey> unbounded = scan.unbounded();
        if (!unbounded.isEmpty()) {
            LOGGER.info("Graph planning unbounded supply sources: keys={} hosts={} cells={} {}",
                    unbounded.size(), scan.hosts(), scan.cells(), unbounded);
        }
        // 找出 long 读数可能少报的键：读数饱和或为负，或逐存储之和大于读数。
        List<AEKey> suspect = null;
        // Counts suspect keys that no scanned cell reported, so they became suspect only through a
        // saturated or negative reading.
        int blindKeys = 0;
        for (Object2LongMap.Entry<AEKey> entry : networkStock) {
            PlanAmount seen = scan.perStorageSum().getIfPresent(entry.getKey());
            if (aggregateReadingUnderstates(entry.getLongValue(), seen)) {
                if (suspect == null) { suspect = new ArrayList<>(4); }
                suspect.add(entry.getKey());
                if (seen == null) { blindKeys++; }
            }
        }
        // Stays null until some key's computed supply beats its reading; the LinkedHashMap keeps
        // keys in suspect order.
        Map<AEKey, PlanAmount> wide = null;
        int sources = scan.wideSources().size();
        int tallyKeys = scan.perStorageSum().size();
        if (suspect != null) {
            // Only logs; the loop below still runs. With no wide sources the overflow tail is
            // zero, so supply reduces to visible plus any positive gap between the aggregate and
            // visible.
            if (sources == 0) {
                // 有饱和键却没有任何宽域格：超出 long 的部分无法补回，只记录观测数据。
                LOGGER.warn("Graph planning wide supply truth idle: saturatedKeys={} sources=0 "
                                + "scannedHosts={} scannedCells={} tallyKeys={} blindKeys={} —— 饱和键"
                                + "没有一个落在我们的宽域单元上，>long 的一截看不见（本扫描只认 IChestOrDrive 宿主形态：存储总线的 IStorageProvider／节点 owner 的 IStorageProvider／addGlobalStorageProvider 那三型的存量天生不在覆盖面内，看不见就少报，不多报；scannedCells>0 而 blindKeys>0 是「伸到了、这一枚数不着」，scannedCells=0 才是「压根没伸到」）",
                        suspect.size(), scan.hosts(), scan.cells(), tallyKeys, blindKeys);
            }
            for (AEKey key : suspect) {
                BigInteger ourExact = BigInteger.ZERO;
                BigInteger ourReported = BigInteger.ZERO;
                // Each wide source's exact amount minus its long-reported amount is the part the
                // long readings cannot show.
                for (WideSupplySource source : scan.wideSources()) {
                    ourExact = ourExact.add(source.exactAmount(key));
                    ourReported = ourReported.add(BigInteger.valueOf(source.reportedAmount(key)));
                }
                BigInteger aggregate = BigInteger.valueOf(networkStock.get(key));
                BigInteger visible = scan.perStorageSum().containsKey(key) ? scan.perStorageSum().getExact(key)
                        : BigInteger.ZERO;
                BigInteger overflowTail = ourExact.subtract(ourReported);
                // Example: aggregate 9, visible 12, ourExact 20, ourReported 17 gives tail 3 and
                // otherFloor -3, so supply = 12 + 3 + 0 = 15, which beats 9 and is stored.
                BigInteger otherFloor = aggregate.subtract(visible);
                // 供给 = 逐存储可见之和 + 宽域格超出自报的部分 + 聚合读数多于可见之和的部分（负值不计）。
                BigInteger supply = visible.add(overflowTail.signum() > 0 ? overflowTail : BigInteger.ZERO)
                        .add(otherFloor.signum() > 0 ? otherFloor : BigInteger.ZERO);
                // Only keys strictly above their reading get an entry. For example, a saturated
                // reading with visible 0 and tail 0 gives supply equal to the reading, and the key
                // is skipped.
                if (supply.compareTo(aggregate) <= 0) { continue; }
                if (wide == null) { wide = new LinkedHashMap<>(); }
                wide.put(key, PlanAmount.of(supply));
            }
        }
        // Scan statistics survive in an otherwise empty instance only when wide cells exist and
        // some key was suspect.
        if (wide == null && unbounded.isEmpty()) {
            // 没有可补回的供给：仅在有宽域格且有可疑键时保留扫描统计。
            return sources > 0 && suspect != null
                    ? new PlanningSupplyTruth(Map.of(), sources, Set.of(),
                            scan.hosts(), scan.cells(), tallyKeys) : EMPTY;
        }
        // The built map is stored as is, so insertion order follows the suspect order.
        return new PlanningSupplyTruth(wide == null ? Map.of() : wide, sources,
                unbounded, scan.hosts(), scan.cells(), tallyKeys);
    }

    /**
     * long 聚合读数是否可能少报：读数饱和（Long.MAX_VALUE）或为负时恒为真；
     * 否则仅当逐存储之和大于读数时为真。
     */
    static boolean aggregateReadingUnderstates(long aggregate, @Nullable PlanAmount perStorageSum) {
        // Example: reading 100 with a per-storage sum of 150 gives true. A sum of 100, or no sum
        // at all, gives false.
        if (aggregate != Long.MAX_VALUE && aggregate >= 0L) {
            return perStorageSum != null && perStorageSum.compareTo(PlanAmount.of(aggregate)) > 0;
        }
        // A reading at Long.MAX_VALUE or below zero is treated as possibly clipped, whatever the
        // per-storage sum.
        return true;
    }

    /**
     * Holds the confirmed unbounded keys, the wide-source cells, the summed per-cell readings, and
     * the counts of powered hosts and non-null cells.
     */
    private record NetworkCellScan(Set<AEKey> unbounded,
                                   List<WideSupplySource> wideSources,
                                   WideKeyCounter perStorageSum,
                                   int hosts, int cells) {
    }

    private static NetworkCellScan scanNetworkCells(IGrid grid) {
        // Created lazily and replaced by immutable empties at the end when nothing was found.
        Set<AEKey> unbounded = null;
        List<WideSupplySource> sources = null;
        WideKeyCounter perStorageSum = new WideKeyCounter();
        int hosts = 0;
        int cells = 0;
        for (IGridNode node : grid.getNodes()) {
            // 只扫已通电的 IChestOrDrive 宿主；存储总线等其他存储形态不在覆盖面内。
            if (node.getOwner() instanceof IChestOrDrive host && host.isPowered()) {
                hosts++;
                int slots = host.getCellCount();
                for (int slot = 0; slot < slots; slot++) {
                    // The original cell supplies the unbounded declarations and the wide-source
                    // role; the view from getCellInventory supplies readings and the second
                    // confirmation.
                    StorageCell cell = host.getOriginalCellInventory(slot);
                    if (cell == null) { continue; }
                    cells++;
                    // Computed from the cell before the view is fetched, so a key counts as
                    // unbounded only if both the cell and the view deliver 1 in simulation.
                    Set<AEKey> keys = unboundedKeysOf(cell);
                    if (cell instanceof WideSupplySource source) {
                        if (sources == null) { sources = new ArrayList<>(4); }
                        sources.add(source);
                    }
                    MEStorage visible = null;
                    try {
                        // On failure visible stays null, so this slot adds no unbounded keys or
                        // readings, though it is still counted and may still be a wide source.
                        visible = host.getCellInventory(slot);
                    } catch (RuntimeException failure) {
                        // 取不到这一格的存储视图时跳过它，不让盘点中断规划。
                        LOGGER.info("Graph planning per-storage tally skipped: host slot {} —— {}", slot, failure);
                    }
                    if (visible != null) {
                        for (AEKey key : keys) {
                            // 经宿主可见视图再确认一次无限键。
                            if (visible.extract(key, 1, Actionable.SIMULATE,
                                    IActionSource.empty()) == 1L) {
                                if (unbounded == null) { unbounded = new HashSet<>(); }
                                unbounded.add(key);
                            }
                        }
                        // 逐存储累加 long 读数，得到不受 long 上限约束的总和。
                        try {
                            // A fresh counter per cell keeps each long reading separate; the
                            // cross-cell total accumulates in the WideKeyCounter.
                            KeyCounter reading = new KeyCounter();
                            visible.getAvailableStacks(reading);
                            for (Object2LongMap.Entry<AEKey> entry : reading) {
                                long amount = entry.getLongValue();
                                // Zero readings are not added to the tally.
                                if (amount != 0L) { perStorageSum.add(entry.getKey(), amount); }
                            }
                        } catch (RuntimeException failure) {
                            // 这一格不参与本次累加（其余格照常）。
                            LOGGER.info("Graph planning per-storage reading skipped: slot {} —— {}", slot, failure);
                        }
                    }
                }
            }
        }
        return new NetworkCellScan(unbounded == null ? Set.of() : unbounded,
                sources == null ? List.of() : sources, perStorageSum, hosts, cells);
    }

    /** 网络可调用供给：无限键返回 {@link #UNBOUNDED}；有侧表值则用它，否则回退 {@code networkReading}。 */
    public PlanAmount supplyOf(AEKey key, long networkReading) {
        // A null key skips the unbounded check and goes straight to the table lookup.
        if (key != null && unboundedSupplies.contains(key)) { return UNBOUNDED; }
        PlanAmount wide = wideSupplies.get(key);
        // Example: no entry for the key and a reading of 40 gives 40.
        return wide != null ? wide : PlanAmount.of(networkReading);
    }

    /** 该键的侧表供给（无 → long 盘点即真相）。 */
    @Nullable
    public PlanAmount wideSupply(AEKey key) {
        return wideSupplies.get(key);
    }

    public Map<AEKey, PlanAmount> wideSupplies() {
        // Returns the stored map itself.
        return wideSupplies;
    }

    public boolean isEmpty() {
        // Scan statistics are ignored, so an instance carrying only statistics counts as empty.
        return wideSupplies.isEmpty() && unboundedSupplies.isEmpty();
    }

    /**
     * 无限库存的键数。
     */
    public int unboundedKeyCount() {
        return unboundedSupplies.size();
    }

    /**
     * 无限库存的键集（副本）。
     */
    public Set<AEKey> unboundedSupplies() {
        // Returns a fresh unmodifiable copy each call.
        return Set.copyOf(unboundedSupplies);
    }

    public int wideKeyCount() {
        return wideSupplies.size();
    }

    /**
     * 盘点到的宽域供给源数。
     */
    public int wideSourceCount() {
        return wideSourceCount;
    }

    /**
     * 本次扫描认出的宿主数。
     */
    public int scannedHostCount() {
        return scannedHostCount;
    }

    /**
     * 本次扫描遍历的存储格数。
     */
    public int scannedCellCount() {
        return scannedCellCount;
    }

    /**
     * 本次盘点涉及的键数。
     */
    public int tallyKeyCount() {
        return tallyKeyCount;
    }

}

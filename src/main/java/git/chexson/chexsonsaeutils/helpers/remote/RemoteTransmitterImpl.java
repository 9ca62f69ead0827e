/*
 * Bridges two AE grids. Items craftable on the source grid are published as patterns on the
 * receiver grid. Orders accepted into the ledger are planned off-thread and submitted as source
 * crafting jobs. The crafted results come back through the requester callbacks and are inserted
 * into receiver storage. tick drives the whole cycle: receiver-grid change check, a periodic
 * refresh, delivery, then finishing or starting at most one calculation. The calculating* fields
 * are only meaningful while calculation is non-null. links and the ledger's reservations share
 * crafting IDs and must stay in step, because write requires a link for every reservation.
 */
package git.chexson.chexsonsaeutils.helpers.remote;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.StorageHelper;
import appeng.util.ConfigInventory;

import com.google.common.collect.ImmutableSet;
import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.crafting.hostbatch.DeclaredBatchHost;
import git.chexson.chexsonsaeutils.crafting.remote.LocalCraftingViewImpl;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteCalculations;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteLedger;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteLedgerImpl;
import git.chexson.chexsonsaeutils.crafting.remote.RemotePattern;
import git.chexson.chexsonsaeutils.crafting.remote.RemotePatternEncoding;
import git.chexson.chexsonsaeutils.crafting.remote.RemotePlanning;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteRoutes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;

/** 样板传递器运行时、账本和 provider 适配。 */
public final class RemoteTransmitterImpl implements RemoteTransmitter, DeclaredBatchHost, ICraftingRequester {
    /**
     * MAX_KEYS and CAPACITY are handed to every ledger this class builds or restores. CAPACITY
     * also caps each calculation batch and each single delivery insert.
     */
    private static final int MAX_KEYS = 256;
    private static final long CAPACITY = 1_000_000_000L;
    /**
     * beginCalculation only starts a new plan while fewer than this many source links are open.
     */
    private static final int MAX_TASKS = 4;
    /**
     * Shared by every instance. refresh throws until bindEncoding has been called, and tick turns
     * that throw into a fault.
     */
    private static RemotePatternEncoding encoding;

    public static void bindEncoding(RemotePatternEncoding value) { encoding = Objects.requireNonNull(value); }

    private final RemoteTransmitterHost host;
    /**
     * source is the action source for jobs submitted on the source grid. receiver is the one used
     * for inserts into the receiver grid, and it resolves the receiver node lazily through the
     * lambda.
     */
    private final IActionSource source = IActionSource.ofMachine(this);
    private final IActionSource receiver;
    /**
     * Eighteen filter slots. Any edit calls changed(), so the published outputs are rebuilt on the
     * next tick.
     */
    private final ConfigInventory filter = ConfigInventory.configStacks(18).changeListener(this::changed).build();
    private RemoteLedger<AEKey> ledger = new RemoteLedgerImpl<>(MAX_KEYS, CAPACITY);
    private final Map<UUID, ICraftingLink> links = new LinkedHashMap<>();
    private List<IPatternDetails> patterns = List.of();
    private Set<AEKey> outputs = Set.of();
    /**
     * Random until read restores the saved value. It identifies this route to
     * RemoteRoutes.enqueueAlternative and appears in log lines.
     */
    private UUID identity = UUID.randomUUID();
    private int priority;
    private boolean paused, faulted, loading;
    private String status = "初始化";
    /**
     * The pending async plan. calculatingKey, calculatingAmount and calculatingSource record which
     * batch it is planning and on which grid it was started.
     */
    private Future<ICraftingPlan> calculation;
    private AEKey calculatingKey;
    private long calculatingAmount;
    private IGrid calculatingSource;
    /**
     * Both hold game-time ticks. A value of zero means due on the next tick.
     */
    private long nextCalculation, nextRefresh;
    /**
     * The readiness and priority last announced to the receiver grid, so that provider updates are
     * only requested when one of them differs.
     */
    private boolean publishedReady;
    /**
     * Rotating start indices that give every pending or buffered key a turn across ticks.
     */
    private int publishedPriority, cursor, deliveryCursor;
    /**
     * The receiver grid adopted while delivery was not held. A different grid seen later can
     * trigger the hold.
     */
    private IGrid receiverBinding;
    private boolean deliveryHeld;
    /**
     * Per-key game time before which accept refuses the key and beginCalculation skips it.
     */
    private final Map<AEKey, Long> blockedUntil = new HashMap<>();

    /**
     * Registers this object as requester on the source node, so source jobs report back here, and
     * as provider on the receiver node, so the receiver grid sees its patterns.
     */
    public RemoteTransmitterImpl(RemoteTransmitterHost host) {
        this.host = Objects.requireNonNull(host);
        this.receiver = IActionSource.ofMachine(() -> host.receiverNode().getNode());
        host.sourceNode().addService(ICraftingRequester.class, this);
        host.receiverNode().addService(ICraftingProvider.class, this);
    }

    @Override public UUID identity() { return identity; }
    @Override public String label() { return host.remoteLabel(); }
    @Override public Level world() { return host.world(); }
    @Override public IGrid sourceGrid() { return host.sourceNode().getGrid(); }
    @Override public IGrid receiverGrid() { return host.receiverNode().getGrid(); }
    @Override public Set<AEKey> outputs() { return outputs; }
    @Override public int priority() { return priority; }
    @Override public ConfigInventory filter() { return filter; }
    @Override public String status() { return status; }
    @Override public boolean paused() { return paused; }

    @Override public void priority(int value) {
        // Out-of-range values throw and leave the current priority untouched.
        if (value < -100_000 || value > 100_000) throw new IllegalArgumentException("优先级范围为 -100000..100000");
        this.priority = value; changed();
    }
    @Override public void pause(boolean value) { paused = value; changed(); }
    /**
     * While read is running, loading suppresses saving and refreshing. Otherwise zeroing
     * nextRefresh makes the next tick rebuild and republish.
     */
    private void changed() { if (!loading) { nextRefresh = 0; host.saveRemoteChanges(); } }

    /**
     * Requires two distinct, active, non-null grids. Sharing one grid would make the route feed
     * itself.
     */
    @Override public boolean ready() {
        return !paused && !faulted && !deliveryHeld && host.sourceNode().isActive() && host.receiverNode().isActive()
                && sourceGrid() != null && receiverGrid() != null && sourceGrid() != receiverGrid();
    }

    /**
     * Pending amounts plus one per open source link. For example, pending 100 and 20 with two
     * links gives 122.
     */
    @Override public BigInteger load() {
        return ledger.pending().values().stream().reduce(BigInteger.ZERO, BigInteger::add)
                .add(BigInteger.valueOf(links.size()));
    }

    /**
     * Only published, unblocked keys are taken while ready. When ledger.enqueue refuses, nothing
     * is saved and false is returned.
     */
    @Override public boolean accept(AEKey key, BigInteger amount) {
        if (!ready() || !outputs.contains(key) || world().getGameTime() < blockedUntil.getOrDefault(key, 0L)) return false;
        if (!ledger.enqueue(key, amount)) return false;
        host.saveRemoteChanges();
        return true;
    }

    /**
     * An empty list while not ready keeps the receiver grid from planning against an offline or
     * held route.
     */
    @Override public List<IPatternDetails> getAvailablePatterns() { return ready() ? patterns : List.of(); }
    @Override public int getPatternPriority() { return priority; }
    @Override public boolean isBusy() { return !ready(); }
    /**
     * A single firing is treated as a declared batch of one.
     */
    @Override public boolean pushPattern(IPatternDetails pattern, KeyCounter[] holder) {
        return pushDeclaredBatch(pattern, holder, BigInteger.ONE).signum() > 0;
    }
    @Override public boolean supportsDeclaredBatch(IPatternDetails pattern) { return pattern instanceof RemotePattern; }
    @Override public boolean declaredBatchFiringsUnbounded() { return true; }

    /**
     * Remote patterns carry no inputs, so any non-empty prototype is refused. The batch is not
     * crafted here: the output order is handed to RemoteRoutes for the receiver grid, and the
     * result is the full count or zero.
     */
    @Override
    public BigInteger pushDeclaredBatch(IPatternDetails pattern, KeyCounter[] prototype, BigInteger times) {
        if (!(pattern instanceof RemotePattern remote) || !ready() || prototype.length != 0 || times.signum() <= 0) return BigInteger.ZERO;
        return RemoteRoutes.enqueue(receiverGrid(), remote.output(), times) ? times : BigInteger.ZERO;
    }

    @Override public IGridNode getActionableNode() { return host.sourceNode().getNode(); }
    @Override public ImmutableSet<ICraftingLink> getRequestedJobs() { return ImmutableSet.copyOf(links.values()); }

    @Override
    public long insertCraftedItems(ICraftingLink link, AEKey key, long amount, Actionable mode) {
        // Amounts are matched to the reservation by crafting ID. A simulated insert goes through
        // the ledger with the simulate flag, and only a real, non-zero insert triggers a save.
        long accepted = ledger.receive(link.getCraftingID(), key, amount, mode == Actionable.SIMULATE);
        if (mode == Actionable.MODULATE && accepted > 0) host.saveRemoteChanges();
        return accepted;
    }

    /**
     * Links this object no longer tracks are ignored.
     */
    @Override
    public void jobStateChange(ICraftingLink link) {
        UUID id = link.getCraftingID();
        if (!links.containsKey(id)) return;
        // The reservation is read before close so that remaining reflects what was still owed. For
        // example, 64 reserved and 60 received leaves 4, which marks the job incomplete.
        RemoteLedger.Reservation<AEKey> reservation = ledger.reservations().get(id);
        boolean incomplete = reservation != null && reservation.remaining() > 0;
        ledger.close(id, incomplete);
        links.remove(id);
        // A cancelled or short job faults the transmitter. ready() then stays false until retry
        // clears the fault.
        if (link.isCanceled() || incomplete) {
            faulted = true;
            status = "故障：来源任务取消或交付不完整，点击重试继续未生产部分";
            LogUtils.getLogger().warn("传递器来源任务未完整结束：device={} link={} remaining={}", identity, id, reservation);
        }
        host.saveRemoteChanges();
    }

    /**
     * Throws while not ready. Unlike the async path, planning here uses the caller-supplied stock
     * snapshot.
     */
    @Override
    public ICraftingPlan preview(AEKey output, BigInteger amount, KeyCounter stock) {
        IGrid grid = sourceGrid();
        if (!ready() || grid == null) throw new IllegalStateException("来源离线或暂停");
        return RemotePlanning.plan(world(), grid.getCraftingService(), output, amount, grid, stock);
    }

    @Override
    public void tick() {
        // Only the server side schedules anything.
        if (world() == null || world().isClientSide()) return;
        try {
            RemoteRoutes.register(this);
            long now = world().getGameTime();
            IGrid receiverGrid = receiverGrid();
            // 接收网络变化且仍有未完成订单时，暂停交付直到玩家确认
            if (receiverGrid != null && receiverBinding != null && receiverGrid != receiverBinding
                    && (!ledger.pending().isEmpty() || !ledger.buffered().isEmpty() || !links.isEmpty())) {
                // Holding also makes ready() false and makes deliver return early. Only retry
                // releases it.
                deliveryHeld = true;
                status = "目的网络变更：点击确认网络后才能继续交付";
            }
            // While not held, the binding follows the receiver grid. A grid change with an empty
            // ledger and no links is therefore adopted silently.
            if (!deliveryHeld && receiverGrid != null) receiverBinding = receiverGrid;
            // Refreshes every 40 ticks, or on the next tick after changed() has zeroed
            // nextRefresh.
            if (now >= nextRefresh) { nextRefresh = now + 40; refresh(); }
            // Delivery runs before the readiness check. Buffered items therefore keep flowing
            // while paused or faulted; deliver only checks the hold and the grids.
            deliver();
            if (!ready()) {
                // Fault and hold messages are kept, and only the plain offline or paused states
                // overwrite status.
                if (!faulted && !deliveryHeld) status = paused ? "已暂停"
                        : (sourceGrid() == receiverGrid() && sourceGrid() != null ? "禁止连接同一网络" : "来源或接收网络离线");
                // A calculation in flight is cancelled whenever the route is not ready.
                if (calculation != null) stopCalculation();
                return;
            }
            // Finishing comes first: the finally block clears calculation, so the same tick can
            // start the next batch unless nextCalculation was pushed forward.
            if (calculation != null && calculation.isDone()) finishCalculation(now);
            if (calculation == null && now >= nextCalculation && links.size() < MAX_TASKS) beginCalculation(now);
            // Idle status summary, shown only when nothing is being planned and nothing is
            // pending.
            if (calculation == null && ledger.pending().isEmpty()) status = links.isEmpty() ? (ledger.buffered().isEmpty() ? "就绪" : "等待交付") : "来源执行中";
        } catch (RuntimeException failure) {
            faulted = true;
            status = "故障：" + failure.getMessage();
            stopCalculation();
            LogUtils.getLogger().error("样板传递器调度失败，已停止新任务：device={}", identity, failure);
            host.saveRemoteChanges();
        }
    }

    /**
     * Builds the outputs from the source grid's craftables. A missing source grid or a shared grid
     * yields an empty set, which unpublishes everything.
     */
    private void refresh() {
        if (encoding == null) throw new IllegalStateException("远程样板编码器未装配");
        Set<AEKey> next = new HashSet<>();
        if (sourceGrid() != null && sourceGrid() != receiverGrid()) {
            LocalCraftingViewImpl view = new LocalCraftingViewImpl(sourceGrid().getCraftingService(), sourceGrid());
            Set<AEKey> selected = new HashSet<>();
            // Non-empty filter slots. Duplicate keys collapse into the set.
            for (int i = 0; i < filter.size(); i++) if (filter.getKey(i) != null) selected.add(filter.getKey(i));
            // 过滤为空时公开全部可合成物品
            for (AEKey key : view.getCraftables(k -> true)) if (selected.isEmpty() || selected.contains(key)) next.add(key);
        }
        // Patterns are re-encoded only when the output set changes. They are sorted by toString so
        // the published list has a stable order.
        boolean changed = !next.equals(outputs);
        if (changed) {
            outputs = Set.copyOf(next);
            patterns = next.stream().sorted(Comparator.comparing(Object::toString))
                    .<IPatternDetails>map(k -> encoding.encode(k, world().registryAccess())).toList();
        }
        boolean active = ready();
        // The receiver grid is asked to re-query this provider only when outputs, readiness or
        // priority differ from what was last published.
        if (changed || active != publishedReady || priority != publishedPriority) {
            publishedReady = active; publishedPriority = priority;
            ICraftingProvider.requestUpdate(host.receiverNode());
        }
    }

    /**
     * Scans pending keys round-robin from cursor, skipping blocked keys and keys whose batch comes
     * back as zero. It submits the first eligible key and returns. For example, with 3 keys and
     * cursor 5, the scan starts at index 2.
     */
    private void beginCalculation(long now) {
        ArrayList<AEKey> keys = new ArrayList<>(ledger.pending().keySet());
        if (keys.isEmpty()) return;
        for (int n = 0; n < keys.size(); n++) {
            AEKey key = keys.get(Math.floorMod(cursor++, keys.size()));
            if (now < blockedUntil.getOrDefault(key, 0L)) continue;
            // 4096 units scaled by amountPerUnit, capped at CAPACITY. With amountPerUnit 1000 the
            // limit is 4,096,000. multiplyExact throws on overflow, and tick catches that as a
            // fault.
            long limit = Math.min(CAPACITY, Math.multiplyExact(4096L, key.getAmountPerUnit()));
            long amount = ledger.batch(key, limit);
            if (amount == 0) continue;
            calculatingKey = key; calculatingAmount = amount; calculatingSource = sourceGrid();
            IGrid grid = calculatingSource;
            // The source inventory is copied on the tick thread, so the planning task works from
            // this snapshot.
            KeyCounter stock = new KeyCounter();
            grid.getStorageService().getInventory().getAvailableStacks(stock);
            calculation = RemoteCalculations.submit(() -> RemotePlanning.plan(world(), grid.getCraftingService(), key,
                    BigInteger.valueOf(amount), grid, stock, null, CalculationStrategy.CRAFT_LESS));
            status = "计算来源计划";
            return;
        }
    }

    /**
     * A result that arrives after the source grid changed, or while not ready, is discarded
     * without further action.
     */
    private void finishCalculation(long now) {
        try {
            ICraftingPlan plan = calculation.get();
            if (sourceGrid() != calculatingSource || !ready()) return;
            // A simulation plan means materials are missing. The key is blocked for 100 ticks.
            if (plan.simulation()) {
                status = "缺料：" + plan.missingItems().size() + " 种；等待补料";
                blockedUntil.put(calculatingKey, now + 100);
                // 尝试把这批订单改派给其他路线
                if (RemoteRoutes.enqueueAlternative(receiverGrid(), calculatingKey, identity, BigInteger.valueOf(calculatingAmount))) {
                    ledger.movePending(calculatingKey, BigInteger.valueOf(calculatingAmount));
                    host.saveRemoteChanges();
                }
                return;
            }
            // The plan must make the reserved key, in a positive amount no larger than the batch.
            // Anything else throws and faults the transmitter.
            long produced = plan.finalOutput().amount();
            if (!calculatingKey.equals(plan.finalOutput().what()) || produced <= 0 || produced > calculatingAmount)
                throw new IllegalStateException("来源计划产物与预约不匹配");
            // Submitted with this object as requester, so crafted output returns through
            // insertCraftedItems and jobStateChange.
            ICraftingSubmitResult submitted = calculatingSource.getCraftingService().submitJob(plan, this, null, false, source);
            if (submitted.successful()) {
                ICraftingLink link = Objects.requireNonNull(submitted.link(), "来源提交必须返回 requester link");
                // The reservation is recorded for produced, which can be less than the requested
                // batch.
                ledger.submitted(link.getCraftingID(), calculatingKey, produced);
                links.put(link.getCraftingID(), link);
                status = "来源执行中";
                host.saveRemoteChanges();
            } else {
                // A refused submission backs off for 40 ticks, both for all calculations and for
                // this key, and tries rerouting in the same way as missing materials.
                status = "等待来源 CPU / 材料：" + submitted.errorCode();
                LogUtils.getLogger().debug("传递器提交等待：device={} reason={}", identity, submitted.errorCode());
                nextCalculation = now + 40;
                blockedUntil.put(calculatingKey, now + 40);
                if (RemoteRoutes.enqueueAlternative(receiverGrid(), calculatingKey, identity, BigInteger.valueOf(calculatingAmount))) {
                    ledger.movePending(calculatingKey, BigInteger.valueOf(calculatingAmount));
                    host.saveRemoteChanges();
                }
            }
        } catch (InterruptedException failure) {
            // Restores the interrupt flag before rethrowing as a fault.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("远程计算被中断", failure);
        } catch (ExecutionException failure) {
            throw new IllegalStateException("远程计算失败", failure.getCause());
        } finally {
            // Clears the future and source even on a discarded result or a failure, so tick can
            // plan again. calculatingKey and calculatingAmount stay stale but are read only while
            // a calculation exists.
            calculation = null; calculatingSource = null;
        }
    }

    /**
     * Handles up to 16 buffered entries per tick in round-robin order. Each insert is capped at
     * CAPACITY and uses receiver-grid energy, and only the amount actually inserted is reported to
     * the ledger.
     */
    private void deliver() {
        IGrid grid = receiverGrid();
        if (deliveryHeld || grid == null || !host.receiverNode().isActive() || sourceGrid() == grid) return;
        ArrayList<Map.Entry<AEKey, BigInteger>> buffered = new ArrayList<>(ledger.buffered().entrySet());
        for (int n = 0; n < Math.min(16, buffered.size()); n++) {
            var entry = buffered.get(Math.floorMod(deliveryCursor++, buffered.size()));
            // After capping at one billion, the value always fits in a long, so longValueExact
            // cannot throw here.
            long amount = entry.getValue().min(BigInteger.valueOf(CAPACITY)).longValueExact();
            long inserted = StorageHelper.poweredInsert(grid.getEnergyService(), grid.getStorageService().getInventory(),
                    entry.getKey(), amount, receiver);
            if (inserted > 0) {
                ledger.delivered(entry.getKey(), inserted);
                host.saveRemoteChanges();
            }
        }
    }

    private void stopCalculation() {
        // Cancels with interruption allowed, so a running planning task may stop early.
        if (calculation != null) calculation.cancel(true);
        calculation = null; calculatingSource = null;
    }

    /**
     * Clears the fault and the hold, adopts the current receiver grid as the binding, unblocks
     * every key and allows an immediate calculation.
     */
    @Override public void retry() { faulted = false; deliveryHeld = false; receiverBinding = receiverGrid(); blockedUntil.clear(); nextCalculation = 0; changed(); }

    /**
     * Drops pending orders and open source jobs but keeps the buffer, which is why delivery
     * continues.
     */
    @Override public void cancel() {
        stopCalculation();
        for (ICraftingLink link : List.copyOf(links.values())) link.cancel();
        // Removing the IDs here makes any later jobStateChange for these links return early, so
        // cancelling does not fault the transmitter.
        for (UUID id : List.copyOf(links.keySet())) { ledger.close(id, false); links.remove(id); }
        ledger.cancelPending();
        faulted = false; status = "已取消；缓冲继续交付"; changed();
    }

    @Override public void unload(boolean dismantle) {
        stopCalculation();
        RemoteRoutes.unregister(this);
        // Only dismantling cancels orders; a plain unload keeps them for the next load.
        if (dismantle) cancel();
    }

    @Override public List<String> orderLines() {
        ArrayList<String> rows = new ArrayList<>();
        ledger.pending().forEach((k, n) -> rows.add("待生产 " + k.getDisplayName().getString() + " × " + n));
        // Each reservation row shows the amount still owed from the source job.
        ledger.reservations().forEach((id, r) -> rows.add("来源执行 " + r.key().getDisplayName().getString() + " 待接收 " + r.remaining()));
        ledger.buffered().forEach((k, n) -> rows.add("待交付 " + k.getDisplayName().getString() + " × " + n));
        return List.copyOf(rows);
    }

    /**
     * Reservations are saved together with their links. A reservation without a link throws,
     * because read needs both to rebuild the pair.
     */
    @Override public void write(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putUUID("identity", identity); tag.putInt("priority", priority); tag.putBoolean("paused", paused);
        tag.putBoolean("deliveryHeld", deliveryHeld);
        tag.putBoolean("faulted", faulted); tag.putString("status", status);
        filter.writeToChildTag(tag, "filter", registries);
        tag.put("pending", writeAmounts(ledger.pending(), registries));
        tag.put("buffer", writeAmounts(ledger.buffered(), registries));
        ListTag tasks = new ListTag();
        ledger.reservations().forEach((id, r) -> {
            CompoundTag task = new CompoundTag();
            task.putUUID("id", id); task.put("key", r.key().toTagGeneric(registries)); task.putLong("remaining", r.remaining());
            CompoundTag link = new CompoundTag();
            Objects.requireNonNull(links.get(id), "预约缺少来源 link").writeToNBT(link);
            task.put("link", link);
            tasks.add(task);
        });
        tag.put("tasks", tasks);
    }

    private static ListTag writeAmounts(Map<AEKey, BigInteger> values, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        values.forEach((key, amount) -> {
            CompoundTag t = new CompoundTag(); t.put("key", key.toTagGeneric(registries));
            // BigInteger amounts are stored as decimal strings, since they may exceed a long.
            t.putString("amount", amount.toString()); list.add(t);
        });
        return list;
    }

    /**
     * Throws on an unreadable key or a repeated key, instead of merging or skipping entries.
     */
    private static Map<AEKey, BigInteger> readAmounts(ListTag list, HolderLookup.Provider registries) {
        LinkedHashMap<AEKey, BigInteger> result = new LinkedHashMap<>();
        for (Tag entry : list) {
            CompoundTag t = (CompoundTag) entry;
            AEKey key = Objects.requireNonNull(AEKey.fromTagGeneric(registries, t.getCompound("key")), "存档 key 无效");
            if (result.put(key, new BigInteger(t.getString("amount"))) != null) throw new IllegalStateException("存档 key 重复");
        }
        return result;
    }

    @Override public void read(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty tag leaves the fresh state as it is, including the random identity.
        if (tag.isEmpty()) return;
        // Suppresses changed() while the filter is restored, so loading neither saves nor
        // schedules a refresh.
        loading = true;
        try {
            identity = tag.getUUID("identity"); priority = tag.getInt("priority"); paused = tag.getBoolean("paused");
            deliveryHeld = tag.getBoolean("deliveryHeld");
            faulted = tag.getBoolean("faulted");
            status = tag.getString("status");
            filter.readFromChildTag(tag, "filter", registries);
            links.clear();
            LinkedHashMap<UUID, RemoteLedger.Reservation<AEKey>> reservations = new LinkedHashMap<>();
            for (Tag entry : tag.getList("tasks", Tag.TAG_COMPOUND)) {
                CompoundTag t = (CompoundTag) entry;
                UUID id = t.getUUID("id");
                AEKey key = Objects.requireNonNull(AEKey.fromTagGeneric(registries, t.getCompound("key")), "来源预约 key 无效");
                // Links are rebuilt with this object as requester, and each must carry the same ID
                // as its task entry.
                ICraftingLink link = StorageHelper.loadCraftingLink(t.getCompound("link"), this);
                if (!id.equals(link.getCraftingID()) || links.put(id, link) != null)
                    throw new IllegalStateException("来源 link 身份重复或不匹配");
                reservations.put(id, new RemoteLedger.Reservation<>(key, t.getLong("remaining")));
            }
            // The ledger is replaced wholesale from the saved pending, buffer and reservation
            // data.
            ledger = RemoteLedgerImpl.restore(MAX_KEYS, CAPACITY, readAmounts(tag.getList("pending", Tag.TAG_COMPOUND), registries),
                    readAmounts(tag.getList("buffer", Tag.TAG_COMPOUND), registries), reservations);
        } finally { loading = false; }
    }
}

/*
 * Answers remote source preview requests from AE's craft confirmation screen. A request is
 * validated against the player's open menu, then either served from a per-player cache or
 * throttled. Otherwise, candidate source grids are collected for each remote demand key, with one
 * shared storage snapshot per grid. The rows are computed on a single background thread and handed
 * back to the server thread. There they are dropped if the player's session, menu or plan changed
 * meanwhile. Every reply filters rows by search text and the problems-only flag, then sends one
 * page of eight rows. `stop` and `closed` cancel pending work.
 */
package git.chexson.chexsonsaeutils.bootstrap.patterntransmitter;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.menu.me.crafting.CraftConfirmMenu;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.WideAmountKind;
import git.chexson.chexsonsaeutils.crafting.material.PlanningSupplyTruth;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteConfirmPlan;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteDemand;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteEndpoint;
import git.chexson.chexsonsaeutils.crafting.remote.RemotePlanning;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteRoutes;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteStock;
import git.chexson.chexsonsaeutils.network.crafting.remote.RemotePreviewPayload;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Computes the remote source preview for the craft confirmation screen on a bounded background thread. */
public final class RemotePreviewAssembly {

    /**
     * One session per player UUID; a new request replaces it. The worker reaches this map only
     * inside `server.execute` callbacks, never from the pool thread directly.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    // 专用的单线程预览线程池，队列有界。
    private static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), task -> {
                // Daemon, so a lingering preview thread never holds the JVM open at shutdown.
                Thread thread = new Thread(task, "chexsonsaeutils-remote-preview");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    static {
        // 空闲时工作线程也会超时退出。
        POOL.allowCoreThreadTimeOut(true);
    }

    private RemotePreviewAssembly() { }

    /**
     * Cancels every pending computation and clears sessions and cached routes. `purge` drops
     * cancelled tasks still waiting in the eight-slot queue so they stop taking capacity.
     */
    public static void stop() {
        SESSIONS.values().forEach(session -> {
            if (session.future != null) session.future.cancel(true);
        });
        SESSIONS.clear();
        POOL.purge();
        RemoteRoutes.clear();
    }

    /**
     * Client-side close events are ignored. On the server, closing any container discards the
     * player's session and interrupts its computation.
     */
    public static void closed(PlayerContainerEvent.Close event) {
        if (event.getEntity().level().isClientSide()) return;
        var session = SESSIONS.remove(event.getEntity().getUUID());
        if (session != null && session.future != null) {
            session.future.cancel(true);
        }
        POOL.purge();
    }

    /**
     * One possible source for a demand key. `stock` is shared by all candidates on the same grid
     * within a request.
     */
    private record Candidate(RemoteEndpoint endpoint, IGrid source, boolean ready, String label,
                             String status, RemoteStock stock) { }

    /**
     * Mutable per-player state. `started` is the game tick of the computation, `rows` the finished
     * result, and `latest` the most recent request, so the final reply uses the newest page and
     * search.
     */
    private static final class Session {
        final CraftConfirmMenu menu;
        final ICraftingPlan plan;
        final long started;
        Future<?> future;
        List<RemotePreviewPayload.Row> rows;
        RemotePreviewPayload.Request latest;

        Session(CraftConfirmMenu menu, ICraftingPlan plan, long started,
                RemotePreviewPayload.Request request) {
            this.menu = menu;
            this.plan = plan;
            this.started = started;
            this.latest = request;
        }
    }

    /**
     * Requests are ignored unless the player still has this exact confirm menu open and it exposes
     * a remote plan.
     */
    public static void request(RemotePreviewPayload.Request request, ServerPlayer player) {
        if (!(player.containerMenu instanceof CraftConfirmMenu menu)
                || menu.containerId != request.menuId() || !menu.stillValid(player)
                || !(menu instanceof RemoteConfirmPlan access)) return;
        var plan = access.remotePlan();
        if (plan == null) {
            reply(player, request, List.of(), "接收网络仍在计算计划");
            return;
        }
        // A negative page is dropped without a reply.
        if (request.page() < 0) return;
        long now = player.serverLevel().getGameTime();
        var old = SESSIONS.get(player.getUUID());
        // Cached rows are reused for 200 ticks unless a refresh is asked for. Example: a session
        // started at tick 1000 serves a request at 1150 from cache, while one at 1200 recomputes.
        if (!request.refresh() && old != null && old.menu == menu
                && old.plan == plan && old.rows != null && now - old.started < 200L) {
            reply(player, request, old.rows, "完整需求试算；不预留材料，执行时按批次选择来源");
            return;
        }
        // If the same menu and plan are still computing, the request is only remembered. A
        // computation for a different menu or plan is cancelled.
        if (old != null && old.future != null && !old.future.isDone()) {
            if (old.menu == menu && old.plan == plan) {
                old.latest = request;
                reply(player, request, List.of(), "正在计算来源计划，完成后自动更新");
                return;
            }
            old.future.cancel(true);
        }
        // Rate limit of 20 ticks between computations. This check also applies after a cancel
        // above.
        if (old != null && now - old.started < 20L) {
            reply(player, request, List.of(), "刷新间隔为一秒");
            return;
        }

        // The receiving grid is found through the menu's action source machine and its actionable
        // node.
        var receiver = menu.getActionSource().machine()
                .map(IActionHost::getActionableNode)
                .map(node -> node.getGrid())
                .orElse(null);
        if (receiver == null) {
            reply(player, request, List.of(), "接收网络离线");
            return;
        }
        // Maps each remote demand key to its required amount as a `BigInteger`.
        var demand = RemoteDemand.from(plan);
        if (demand.isEmpty()) {
            reply(player, request, List.of(), "本次计划没有远程样板（本地库存或配方已满足需求）");
            return;
        }
        // Insertion order follows the sorted key strings, so the rows come out ordered by demand
        // key.
        var remoteCandidates = new LinkedHashMap<AEKey, List<Candidate>>();
        var stockByGrid = new IdentityHashMap<IGrid, RemoteStock>();
        // 按需求键排序收集候选；每个来源 Grid 只拍一次库存快照，并在所有需求键之间共享。
        demand.keySet().stream().sorted(Comparator.comparing(Object::toString)).forEach(output -> {
            var candidates = new ArrayList<Candidate>();
            // Several routes to the same source grid yield only one candidate per key.
            var seenGrids = Collections.newSetFromMap(new IdentityHashMap<IGrid, Boolean>());
            for (var route : RemoteRoutes.sources(receiver, output)) {
                var source = route.sourceGrid();
                if (source == null || !seenGrids.add(source)) continue;
                // A grid's snapshot is taken on its first use and reused for later keys.
                // Reservations made in `compute` therefore reduce the stock seen by later keys
                // from the same grid.
                var stock = stockByGrid.computeIfAbsent(source, grid -> {
                    var counter = new KeyCounter();
                    grid.getStorageService().getInventory().getAvailableStacks(counter);
                    return new RemoteStock(counter, PlanningSupplyTruth.capture(
                            grid, counter, grid.getStorageService().getInventory()));
                });
                candidates.add(new Candidate(route, source, route.ready(), route.label(),
                        route.status(), stock));
            }
            remoteCandidates.put(output, candidates);
        });

        // The session is stored before submitting so the callback's identity check can match it.
        var session = new Session(menu, plan, now, request);
        SESSIONS.put(player.getUUID(), session);
        // Also evicts other players' sessions whose menu is gone, cancelling their work.
        SESSIONS.entrySet().removeIf(entry -> {
            var active = entry.getValue();
            // 即便计算已完成，只要玩家离开菜单，就释放已经不可能发给客户端的重计算结果。
            boolean closed = active.menu.getPlayer().containerMenu != active.menu
                    || active.menu.getPlayer().isRemoved();
            if (closed && active.future != null) active.future.cancel(true);
            return closed;
        });
        try {
            session.future = POOL.submit(() -> {
                try {
                    var rows = compute(demand, remoteCandidates);
                    // Results are applied on the server thread. They are discarded if the session
                    // was replaced, the menu closed or the plan recomputed.
                    player.getServer().execute(() -> {
                        if (SESSIONS.get(player.getUUID()) != session
                                || player.containerMenu != menu
                                || ((RemoteConfirmPlan) menu).remotePlan() != plan) return;
                        session.rows = rows;
                        reply(player, session.latest, rows, "完整需求试算；同一来源共享扣账，其他来源库存独立");
                    });
                } catch (RuntimeException e) {
                    // `compute` signals cancellation with a `CancellationException` while the
                    // interrupt flag stays set, so cancelled runs end silently.
                    if (Thread.currentThread().isInterrupted()) return;
                    LogUtils.getLogger().error(
                            "接收网络远程预览失败：player={} menu={}",
                            player.getUUID(), menu.containerId, e);
                    player.getServer().execute(() -> {
                        if (SESSIONS.get(player.getUUID()) != session
                                || player.containerMenu != menu
                                || ((RemoteConfirmPlan) menu).remotePlan() != plan) return;
                        reply(player, session.latest, List.of(),
                                "来源预览失败：" + shortText(e.getMessage(), 450));
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // 预览队列已满时拒绝本次请求。
            SESSIONS.remove(player.getUUID());
            LogUtils.getLogger().warn("远程预览队列已满，拒绝请求：player={}", player.getUUID());
            // The session was just removed, so this reply uses the triggering request rather than
            // `latest`.
            reply(player, request, List.of(), "预览繁忙，请稍后刷新");
        }
    }

    /**
     * For each key in order, every candidate gets rows. A candidate that is not ready gets a
     * refusal. A ready one is planned against its snapshot, and its status, materials and
     * sub-recipes are listed. The first candidate whose plan is not a simulation is marked
     * preferred and reserves its plan in the shared stock.
     */
    private static List<RemotePreviewPayload.Row> compute(
            Map<AEKey, BigInteger> demand, Map<AEKey, List<Candidate>> candidates) {
        var rows = new ArrayList<RemotePreviewPayload.Row>();
        for (var entry : candidates.entrySet()) {
            // Interrupt checks between keys and candidates let `cancel(true)` stop long batches
            // early.
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            var output = entry.getKey();
            var amount = demand.get(output);
            boolean matched = false;
            for (var candidate : entry.getValue()) {
                if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                if (!candidate.ready()) {
                    appendRows(rows, candidate.label(), output, amount, "不可接单：" + candidate.status(), List.of());
                    continue;
                }
                try {
                    var endpointPlan = RemotePlanning.plan(candidate.endpoint().world(),
                            candidate.source().getCraftingService(), output, amount, candidate.source(),
                            candidate.stock().snapshot(), candidate.stock().truth());
                    // A source CPU counts as available if any idle CPU has at least the plan's
                    // byte requirement.
                    boolean available = candidate.source().getCraftingService().getCpus().stream()
                            .anyMatch(cpu -> !cpu.isBusy()
                                    && cpu.getAvailableStorage() >= endpointPlan.bytes());
                    // A simulation plan means materials are missing; only non-simulation plans
                    // report CPU availability.
                    var status = endpointPlan.simulation() ? "缺料"
                            : available ? "材料与 CPU 可用" : "等待来源 CPU";
                    var details = new ArrayList<String>();
                    details.add("来源 CPU 需要 " + endpointPlan.bytes() + " B；副产物和容器留在来源网络");
                    details.add("需求最小单位：" + amount);
                    // Wide ledger amounts take precedence; the long counter value is the fallback
                    // when a key has no wide entry.
                    var used = WideAmountPlanCarrier.resolveWideLedgers(endpointPlan).entries(WideAmountKind.USED);
                    endpointPlan.usedItems().forEach(e -> details.add("从来源存储："
                            + e.getKey().getDisplayName().getString() + " × "
                            + used.getOrDefault(e.getKey(), BigInteger.valueOf(e.getLongValue()))));
                    var missing = WideAmountPlanCarrier.resolveWideLedgers(endpointPlan).entries(WideAmountKind.MISSING);
                    endpointPlan.missingItems().forEach(e -> details.add("缺料："
                            + e.getKey().getDisplayName().getString() + " × "
                            + missing.getOrDefault(e.getKey(), BigInteger.valueOf(e.getLongValue()))));
                    endpointPlan.patternTimes().forEach((pattern, times) -> details.add(
                            "来源子配方：" + pattern.getPrimaryOutput().what().getDisplayName().getString()
                                    + " × " + WideAmountPlanCarrier.resolveWideCrafts(endpointPlan).entries()
                                    .getOrDefault(pattern, BigInteger.valueOf(times))));
                    if (!matched && !endpointPlan.simulation()) {
                        matched = true;
                        status = "优先候选 · " + status;
                        candidate.stock().reserve(endpointPlan);
                    }
                    appendRows(rows, candidate.label(), output, amount, status, details);
                } catch (RuntimeException e) {
                    LogUtils.getLogger().warn(
                            "单个来源预览拒绝：source={} output={}", candidate.label(), output, e);
                    // 单个不合法样板、破损存储或来源状态漂移只影响当前候选，
                    // 绝不能中断同一批次其余候选和其他物品的必要预览。
                    appendRows(rows, candidate.label(), output, amount, "来源规划失败", List.of(String.valueOf(e.getMessage())));
                }
            }
            // A key with no routes at all still gets one row saying the source is unavailable.
            if (entry.getValue().isEmpty()) appendRows(rows, "来源不可用", output, amount, "来源离线或过滤已移除", List.of());
        }
        // 最终列表按需求键和来源顺序组织。
        return List.copyOf(rows);
    }

    /**
     * Details are cut into 480-character pieces and grouped 32 per row. Example: 70 pieces give
     * (70+31)/32 = 3 rows, with statuses suffixed 1/3, 2/3 and 3/3. With no details there is still
     * one row, with an empty list.
     */
    private static void appendRows(List<RemotePreviewPayload.Row> rows, String source,
                                   AEKey output, BigInteger amount, String status, List<String> details) {
        // The amount stays a BigInteger; it is never narrowed to a long.
        var split = new ArrayList<String>();
        for (var detail : details) for (int start = 0; start < detail.length(); start += 480) {
            split.add(detail.substring(start, Math.min(detail.length(), start + 480)));
        }
        int chunks = Math.max(1, (split.size() + 31) / 32);
        for (int chunk = 0; chunk < chunks; chunk++) {
            rows.add(new RemotePreviewPayload.Row(
                    shortText(source, 256), shortText(output.getDisplayName().getString(), 256),
                    amount.toString().length() <= 2048 ? amount.toString() : "精确数量见详情", shortText(status + (chunks > 1 ? " · 详情 " + (chunk + 1) + "/" + chunks : ""), 256),
                    split.subList(Math.min(split.size(), chunk * 32), Math.min(split.size(), (chunk + 1) * 32))));
        }
    }

    /**
     * A null value gives the unknown-reason text. Longer values keep length-1 characters plus an
     * ellipsis, e.g. 300 characters with limit 256 become 255 plus "…".
     */
    private static String shortText(String value, int length) {
        return value == null ? "未知原因" : value.length() <= length ? value : value.substring(0, length - 1) + "…";
    }

    /**
     * Search is a case-insensitive substring match over source, output and status. Problems-only
     * keeps statuses containing any of the listed keywords.
     */
    private static void reply(ServerPlayer player, RemotePreviewPayload.Request request,
                              List<RemotePreviewPayload.Row> rows, String message) {
        var needle = request.search().toLowerCase(Locale.ROOT);
        rows = rows.stream().filter(row -> (row.source() + " " + row.output() + " " + row.status())
                .toLowerCase(Locale.ROOT).contains(needle))
                .filter(row -> !request.problemsOnly() || row.status().contains("缺料")
                        || row.status().contains("等待") || row.status().contains("失败")
                        || row.status().contains("不可") || row.status().contains("离线")).toList();
        // Eight rows per page, with at least one page. Example: 17 rows give 3 pages; a request
        // for page 5 is clamped to page 2 and returns rows 16 and 17.
        int totalPages = Math.max(1, (rows.size() + 7) / 8);
        int page = Math.min(request.page(), totalPages - 1);
        PacketDistributor.sendToPlayer(player, new RemotePreviewPayload.Response(
                request.menuId(), request.queryId(), page, totalPages, message,
                rows.subList(Math.min(rows.size(), page * 8),
                        Math.min(rows.size(), (page + 1) * 8))));
    }
}

/*
 * Confirms a crafting request whose amount may go beyond the range of a long. The request handler
 * opens this menu and calls configure, which starts planning. On each server tick broadcastChanges
 * collects the finished plan, publishes its final output and rebuilds the list of CPUs that can
 * take it; startJob then submits the plan to the selected CPU. Amounts of 2^63 or more, and plans
 * whose resolved byte count is not marked fast, use the background graph planner and may only go
 * to a wide root CPU that is chosen explicitly. replan plans again with the craft-less strategy,
 * and goBack returns to the amount screen.
 */
package git.chexson.chexsonsaeutils.menu.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.ISubMenuHost;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.me.crafting.CraftAmountMenu;
import appeng.menu.me.crafting.CraftConfirmMenu;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.PlanAmount;
import git.chexson.chexsonsaeutils.crafting.CraftingContinuationMode;
import git.chexson.chexsonsaeutils.crafting.contract.WideRootCraftingCpu;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanPostProcessor;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningEngine;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.GraphPlanningSession;
import git.chexson.chexsonsaeutils.crafting.graphplan.engine.PlanningAttemptResult;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressFuture;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;
import git.chexson.chexsonsaeutils.crafting.request.CraftingRequestCompatibilityAccess;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningLevelRouter;
import git.chexson.chexsonsaeutils.crafting.solve.PlanningProvenance;
import git.chexson.chexsonsaeutils.crafting.submit.CraftingContinuationSubmitBridge;
import git.chexson.chexsonsaeutils.network.crafting.CraftingAmountRestorePayload;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WideCraftConfirmMenu extends CraftConfirmMenu {
    public static final MenuType<WideCraftConfirmMenu> TYPE = MenuTypeBuilder.create(
            (int id, Inventory inventory, ISubMenuHost host) -> new WideCraftConfirmMenu(id, inventory, host), ISubMenuHost.class)
            .buildUnregistered(ResourceLocation.parse("chexsonsaeutils:wide_craft_confirm"));

    /**
     * Decimal text of the amount the player typed, before any stock deduction; goBack parses it
     * back with new BigInteger.
     */
    @GuiSync(1150)
    public String requestedAmount = ""; // 同步用户请求原量。
    @GuiSync(1151)
    public boolean finalTotal;          // 同步最终总数语义。
    /**
     * Empty while a plan is being computed or after planning fails; once the calculation finishes
     * it holds the plan's resolved final output.
     */
    @GuiSync(1152)
    public String deliveryAmount = "";  // 同步当前计划的最终产出量。

    /**
     * Stays null until configure runs, which replan and goBack check to detect a menu that was
     * never configured.
     */
    private AEKey target;
    /**
     * Amount actually planned, after the handler's stock deduction; broadcastChanges skips its own
     * work while this is null.
     */
    private BigInteger effective;
    /**
     * Holds the missing flag given to configure and is only sent back when returning to the amount
     * screen.
     */
    private boolean leadingEquals;
    /**
     * Pending plan; cancelled when a new plan starts and cleared once broadcastChanges has read
     * its result.
     */
    private Future<ICraftingPlan> calculation;
    private ICraftingPlan exactPlan;
    private ICraftingCPU selected;
    private final List<ICraftingCPU> cpus = new ArrayList<>();
    /**
     * Position in cpus rather than a CPU identity; -1 means no explicit choice, which only the
     * standard path keeps.
     */
    private int selectedIndex = -1;

    public WideCraftConfirmMenu(final int id, final Inventory inventory, final ISubMenuHost host) {
        super(id, inventory, host);
    }

    @Override
    public MenuType<?> getType() { return TYPE; }

    /**
     * Must run right after the menu opens, before any tick reads effective; original is what the
     * player typed, amount is what gets planned, and the first plan reports missing items.
     */
    public void configure(final AEKey key, final BigInteger original, final BigInteger amount,
                          final boolean total, final boolean missing, final boolean start) {
        this.target = key;
        this.requestedAmount = original.toString();
        this.effective = amount;
        this.finalTotal = total;
        this.leadingEquals = missing;
        setAutoStart(start);
        planExact(CalculationStrategy.REPORT_MISSING_ITEMS);
    }

    private IGrid grid() {
        final IActionHost host = getActionHost();
        return host == null || host.getActionableNode() == null ? null : host.getActionableNode().getGrid();
    }

    private void planExact(final CalculationStrategy strategy) {
        // Every result of the previous plan is reset first, so a stale plan or output never
        // outlives a replan.
        clearError();
        this.exactPlan = null;
        this.deliveryAmount = "";
        if (this.calculation != null) {
            this.calculation.cancel(true);
        }
        final IGrid grid = grid();
        if (grid == null) {
            setValidMenu(false);
            return;
        }
        // exactPlan was just cleared, so only the amount picks the path: Long.MAX_VALUE has bit
        // length 63 and takes the standard calculation, while 2^63 has bit length 64 and takes the
        // graph planner.
        if (!requiresExactCpu()) {
            final IActionSource requestSource = CraftingRequestCompatibilityAccess.get().netNew(getActionSource());
            this.calculation = grid.getCraftingService().beginCraftingCalculation(
                    getLevel(), () -> requestSource, target, this.effective.longValueExact(), strategy);
        } else {
            // The planner runs off-thread, so it gets a copy of the cached inventory and locals
            // captured now, not menu fields that a later replan may change.
            final KeyCounter stock = new KeyCounter();
            stock.addAll(grid.getStorageService().getCachedInventory());
            final long started = System.nanoTime();
            final AEKey requestTarget = target;
            final PlanAmount requestAmount = PlanAmount.of(effective);
            final Level level = getLevel();
            final IActionSource source = getActionSource();
            this.calculation = PlanningProgressFuture.submit(Util.backgroundExecutor(), () -> {
                final GraphPlanningSession session = GraphPlanningEngine.createSession(
                        grid.getCraftingService(), stock, requestTarget, strategy,
                        PlanningLevelRouter.graphBudgetMillis(), level, true,
                        grid.getStorageService().getInventory(), grid);
                // The router's time budget is enforced; a result that is not handled falls through
                // to the shortage plan below.
                final PlanningAttemptResult result = session.solve(requestAmount, GraphPlanningSession.BudgetPolicy.ENFORCED);
                if (result.handled()) {
                    PlanningProvenance.tag(result.plan(), "graph", started, () -> source);
                    return result.plan();
                }
                // 未处理时输出图识别出的短缺计划；无短缺计划时抛错。
                final ICraftingPlan shortage = GraphPlanPostProcessor.shortagePlan(result, session.graph());
                if (shortage != null) {
                    return shortage;
                }
                throw new IllegalStateException("大数规划拒绝：" + result.declineReason());
            });
        }
        setJob(this.calculation);
    }

    @Override
    public void broadcastChanges() {
        // Only the server plans, and effective is null until configure, so a menu that was never
        // configured just syncs.
        if (isServerSide() && this.effective != null) {
            if (this.calculation != null && this.calculation.isDone()) {
                try {
                    // get does not block because isDone was checked; a failed or cancelled
                    // calculation is logged and leaves exactPlan null, so startJob does nothing.
                    this.exactPlan = this.calculation.get();
                    this.deliveryAmount = WideAmountPlanCarrier.resolveFinalOutput(this.exactPlan).exactValue().toString();
                } catch (final Exception failure) {
                    LogUtils.getLogger().error("精确根请求规划失败：{}", requestedAmount, failure);
                }
                // Cleared in both cases so each result is read only once.
                this.calculation = null;
            }
            final IGrid grid = grid();
            if (grid != null) {
                refreshCpus(grid);
            }
        }
        super.broadcastChanges();
        // Refreshed again after the superclass pass, so at the end of the tick the synced CPU
        // fields hold this menu's filtered list.
        if (isServerSide() && effective != null && grid() != null) {
            refreshCpus(grid());
        }
    }

    /**
     * The server wraps between lower and the last index: with three CPUs on the standard path,
     * forward from 2 gives -1 and back from -1 gives 2; on the exact path the floor is 0, so back
     * from 0 gives 2.
     */
    public void cycleSelectedCPU(final boolean forward) {
        if (isClientSide()) {
            sendClientAction("cycleCpu", forward);
        } else {
            final int lower = requiresExactCpu() ? 0 : -1;
            if (!cpus.isEmpty()) {
                selectedIndex += forward ? 1 : -1;
                if (selectedIndex < lower) {
                    selectedIndex = cpus.size() - 1;
                }
                if (selectedIndex >= cpus.size()) {
                    selectedIndex = lower;
                }
            }
            syncCpuSelection();
        }
    }

    /**
     * True when the amount is at least 2^63, or when a finished plan's resolved byte count is not
     * fast; effective must already be set.
     */
    private boolean requiresExactCpu() {
        return this.effective.bitLength() >= Long.SIZE || this.exactPlan != null
                && !WideAmountPlanCarrier.resolveBytes(this.exactPlan).isFast();
    }

    /**
     * Rebuilt from the grid on each call: the exact path keeps only wide root CPUs, busy CPUs are
     * dropped, and once a plan exists a wide CPU must accept the job while any other CPU needs at
     * least the plan's bytes of free storage.
     */
    private void refreshCpus(final IGrid grid) {
        cpus.clear();
        for (final ICraftingCPU cpu : grid.getCraftingService().getCpus()) {
            if (requiresExactCpu() && !(cpu instanceof WideRootCraftingCpu)) {
                continue;
            }
            if (cpu.isBusy() || exactPlan != null
                    && (requiresExactCpu() && cpu instanceof WideRootCraftingCpu wide
                    ? !wide.canSubmitWideJob(exactPlan) : cpu.getAvailableStorage() < exactPlan.bytes())) {
                continue;
            }
            cpus.add(cpu);
        }
        // Reversed order puts the CPU with the most co-processors first and, among equals, the one
        // with the most available storage.
        cpus.sort(Comparator.comparingInt(ICraftingCPU::getCoProcessors)
                .thenComparingLong(ICraftingCPU::getAvailableStorage).reversed());
        syncCpuSelection();
    }

    private void syncCpuSelection() {
        // An index past a shrunken list falls back to no explicit choice.
        if (selectedIndex >= cpus.size()) selectedIndex = -1;
        // 精确根任务不允许自动选择，未选中时固定为首个可行 CPU。
        if (requiresExactCpu() && selectedIndex == -1 && !cpus.isEmpty()) {
            selectedIndex = 0;
        }
        // noCPU, cpuBytesAvail, cpuCoProcessors and cpuName are inherited fields; they describe
        // selected, or hold zero and null when nothing is chosen.
        selected = selectedIndex >= 0 && !cpus.isEmpty() ? cpus.get(selectedIndex) : null;
        noCPU = cpus.isEmpty();
        cpuBytesAvail = selected == null ? 0L : selected.getAvailableStorage();
        cpuCoProcessors = selected == null ? 0 : selected.getCoProcessors();
        cpuName = selected == null ? null : selected.getName();
        if (selected != null && (cpuName == null || cpuName.getString().isEmpty())) {
            // An unnamed CPU is shown by its one-based position, so index 0 reads #1.
            cpuName = Component.literal("#" + (selectedIndex + 1));
        }
    }

    public void startJob() {
        if (isClientSide()) {
            sendClientAction("startJob");
            return;
        }
        clearError();
        // Nothing is submitted until a plan exists; the continuation mode decides whether a
        // simulation plan may start.
        if (!stillValid(getPlayer()) || grid() == null || exactPlan == null) return;
        final CraftingContinuationMode mode = CraftingContinuationSubmitBridge.getConfirmMode(this);
        if (exactPlan.simulation() && !mode.allowsSimulationStart()) return;
        // The exact path has no automatic CPU pick, so a missing selection is reported as no CPU
        // found.
        if (selected == null && requiresExactCpu()) {
            submitError = new SyncableSubmitResult(CraftingSubmitResult.NO_CPU_FOUND);
            setAutoStart(false);
            return;
        }
        // A wide root CPU takes the job through its own submit only on the exact path; otherwise
        // the standard crafting service submits to selected.
        final ICraftingSubmitResult result = CraftingContinuationSubmitBridge.withContinuationMode(mode, () ->
                selected instanceof WideRootCraftingCpu wide && requiresExactCpu()
                        ? wide.submitWideJob(grid(), exactPlan, getActionSource())
                        : grid().getCraftingService().submitJob(exactPlan, null, selected, true, getActionSource()));
        // Auto start is switched off after any attempt, whether it succeeds or not.
        setAutoStart(false);
        if (result.successful()) {
            getHost().returnToMainMenu(getPlayer(), this);
        } else {
            submitError = new SyncableSubmitResult(result);
            LogUtils.getLogger().warn(
                    "精确下单提交拒绝：amount={} reason={} detail={}", requestedAmount, result.errorCode(), result.errorDetail());
        }
    }

    public void replan() {
        if (isClientSide()) {
            sendClientAction("replan");
            return;
        }
        // A menu without a target is sent to goBack, which then returns early as well.
        if (target == null) {
            goBack();
            return;
        }
        // 按少做策略重新规划。
        planExact(CalculationStrategy.CRAFT_LESS);
    }

    public void goBack() {
        if (isClientSide()) {
            sendClientAction("back");
            return;
        }
        // Reopens the amount screen with a placeholder amount of 1, then restores the final-total
        // flag on it and sends the client the original requested amount and the missing flag.
        if (!(getPlayer() instanceof ServerPlayer player) || target == null || getLocator() == null) return;
        CraftAmountMenu.open(player, getLocator(), target, 1);
        if (player.containerMenu instanceof CraftAmountMenu amount) {
            CraftingRequestCompatibilityAccess.get().finalTotal(amount, finalTotal);
            PacketDistributor.sendToPlayer(player, new CraftingAmountRestorePayload(
                    amount.containerId, new BigInteger(requestedAmount), leadingEquals));
        }
    }
}

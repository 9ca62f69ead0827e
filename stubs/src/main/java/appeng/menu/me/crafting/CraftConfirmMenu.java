// Stand-in for AE2's appeng.menu.me.crafting.CraftConfirmMenu: shows a planned job and starts it on a CPU. The
// calculation runs in the background; broadcastChanges takes its result, summarises it and, with auto start, submits.
// Mixins are not applied to the stand-ins, so this class carries what this mod's mixins add to AE2's class (planning
// progress, provenance, the plan's exact amounts; see mixin/ae2/menu/CraftConfirmMenu*Mixin), doing what they do, and
// the accessor of the plan that mixin/ae2/menu/CraftConfirmMenuRemoteAccessor adds (RemoteConfirmPlan).
package appeng.menu.me.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ISubMenuHost;
import appeng.menu.AEBaseMenu;
import appeng.menu.ISubMenu;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.bigint.WideAmountMenuSource;
import git.chexson.chexsonsaeutils.bigint.WidePlanLedgerCodec;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgress;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressMenu;
import git.chexson.chexsonsaeutils.crafting.progress.PlanningProgressSource;
import git.chexson.chexsonsaeutils.crafting.recursive.WideAmountPlanCarrier;
import git.chexson.chexsonsaeutils.crafting.remote.RemoteConfirmPlan;
import git.chexson.chexsonsaeutils.crafting.solve.ConfirmMenuProvenanceRegistry;
import git.chexson.chexsonsaeutils.crafting.solve.MenuProvenanceHost;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkPayload;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanChunkTarget;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanFrame;
import git.chexson.chexsonsaeutils.network.crafting.WidePlanFrameImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class CraftConfirmMenu extends AEBaseMenu implements ISubMenu, PlanningProgressMenu, MenuProvenanceHost,
        WideAmountMenuSource, WidePlanChunkTarget, RemoteConfirmPlan {
    public static final MenuType<CraftConfirmMenu> TYPE = MenuTypeBuilder
            .create((int id, Inventory inventory, ISubMenuHost host) -> new CraftConfirmMenu(id, inventory, host), ISubMenuHost.class)
            .buildUnregistered(ResourceLocation.parse("ae2:craftconfirm"));

    private final ISubMenuHost host;
    private @Nullable Future<ICraftingPlan> job;
    private @Nullable ICraftingPlan result;
    private @Nullable AEKey whatToCraft;
    private int selectedCpu = -1;

    @GuiSync(3)
    public boolean autoStart;
    @GuiSync(4)
    public boolean noCPU = true;
    @GuiSync(5)
    public long cpuBytesAvail;
    @GuiSync(6)
    public int cpuCoProcessors;
    @GuiSync(7)
    public @Nullable Component cpuName;
    @GuiSync(8)
    public @Nullable SyncableSubmitResult submitError;
    @GuiSync(9)
    public @Nullable CraftingPlanSummary plan;

    // What the mod's mixins add (see the header).
    @GuiSync(9001)
    public long chexsonsaeutils$provenanceMillis = -1;
    @GuiSync(9002)
    public String chexsonsaeutils$provenanceSolver = "";
    @GuiSync(9214)
    public String chexsonsaeutils$planningPhase = "";
    @GuiSync(9215)
    public long chexsonsaeutils$planningSteps;
    @GuiSync(9216)
    public long chexsonsaeutils$planningMillis;
    @GuiSync(9301)
    public String chexsonsaeutils$exactBytes = "";
    @GuiSync(9302)
    public long chexsonsaeutils$wideRevision = -1;
    private @Nullable Future<ICraftingPlan> progressJob;
    private long progressStarted;
    private @Nullable ICraftingPlan syncedPlan;
    private final WidePlanFrame wideFrame = new WidePlanFrameImpl();

    public CraftConfirmMenu(int id, Inventory ip, ISubMenuHost host) {
        super(TYPE, id, ip, host);
        this.host = host;
        registerClientAction("startJob", this::startJob);
        registerClientAction("cycleCpu", Boolean.class, this::cycleSelectedCPU);
        registerClientAction("back", this::goBack);
        registerClientAction("replan", this::replan);
        if (isServerSide()) ConfirmMenuProvenanceRegistry.register(getPlayer(), this);
    }

    @Override
    public ISubMenuHost getHost() {
        return host;
    }

    /** The plan the calculation gave (the mod's accessor of AE2's {@code result}). */
    @Override
    public @Nullable ICraftingPlan remotePlan() {
        return result;
    }

    public @Nullable CraftingPlanSummary getPlan() {
        return plan;
    }

    protected void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    protected Level getLevel() {
        return getPlayer().level();
    }

    protected void clearError() {
        submitError = null;
    }

    private @Nullable IGrid grid() {
        IActionHost actionHost = getActionHost();
        return actionHost == null || actionHost.getActionableNode() == null ? null : actionHost.getActionableNode().getGrid();
    }

    /** Begins calculating a job for the amount through the grid's crafting service. */
    public void planJob(AEKey what, long amount, CalculationStrategy strategy) {
        IGrid grid = grid();
        if (grid == null) {
            setValidMenu(false);
            return;
        }
        this.whatToCraft = what;
        setJob(grid.getCraftingService().beginCraftingCalculation(getLevel(), this::getActionSource, what, amount, strategy));
    }

    public void setJob(@Nullable Future<ICraftingPlan> job) {
        if (this.job != null && this.job != job) this.job.cancel(true);
        this.job = job;
        this.result = null;
        this.plan = null;
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            syncPlanningProgress();
            if (job != null && job.isDone()) {
                try {
                    result = job.get();
                    IGrid grid = grid();
                    if (grid != null) plan = CraftingPlanSummary.fromJob(grid, getActionSource(), result);
                } catch (Exception failure) {
                    LogUtils.getLogger().error("Crafting calculation failed", failure);
                    setValidMenu(false);
                }
                job = null;
                if (result != null && autoStart && !result.simulation()) {
                    startJob();
                }
            }
            refreshCpu();
        }
        super.broadcastChanges();
        if (isServerSide()) syncWideAmounts();
    }

    private void syncPlanningProgress() {
        if (job != progressJob) {
            progressJob = job;
            progressStarted = System.nanoTime();
        }
        if (job == null || job.isDone() || job.isCancelled()) {
            chexsonsaeutils$planningPhase = "";
            chexsonsaeutils$planningSteps = 0;
            chexsonsaeutils$planningMillis = 0;
        } else if (job instanceof PlanningProgressSource source) {
            PlanningProgress.Snapshot progress = source.planningProgress().snapshot();
            chexsonsaeutils$planningPhase = progress.phase();
            chexsonsaeutils$planningSteps = progress.steps();
            chexsonsaeutils$planningMillis = progress.elapsedMillis();
        } else {
            chexsonsaeutils$planningPhase = "EXTERNAL";
            chexsonsaeutils$planningSteps = 0;
            chexsonsaeutils$planningMillis = Math.max(0L, (System.nanoTime() - progressStarted) / 1_000_000L);
        }
    }

    private void syncWideAmounts() {
        if (result == syncedPlan) return;
        syncedPlan = result;
        chexsonsaeutils$exactBytes = result == null ? "" : WideAmountPlanCarrier.resolveBytes(result).exactValue().toString();
        chexsonsaeutils$wideRevision++;
        String encoded = WidePlanLedgerCodec.encode(WideAmountPlanCarrier.resolveWideLedgers(result), getPlayer().registryAccess());
        if (getPlayer() instanceof ServerPlayer player) {
            for (WidePlanChunkPayload chunk : WidePlanChunkPayload.split(containerId, chexsonsaeutils$wideRevision, encoded)) {
                PacketDistributor.sendToPlayer(player, chunk);
            }
        }
    }

    @Override
    public String planningPhase() {
        return chexsonsaeutils$planningPhase;
    }

    @Override
    public long planningSteps() {
        return chexsonsaeutils$planningSteps;
    }

    @Override
    public long planningElapsedMillis() {
        return chexsonsaeutils$planningMillis;
    }

    @Override
    public long chexsonsaeutils$menuProvenanceMillis() {
        return chexsonsaeutils$provenanceMillis;
    }

    @Override
    public String chexsonsaeutils$menuProvenanceSolver() {
        return chexsonsaeutils$provenanceSolver;
    }

    @Override
    public void chexsonsaeutils$setMenuProvenance(long provenanceMillis, String provenanceSolver) {
        chexsonsaeutils$provenanceMillis = provenanceMillis;
        chexsonsaeutils$provenanceSolver = provenanceSolver == null ? "" : provenanceSolver;
    }

    @Override
    public String chexsonsaeutils$syncedExactBytes() {
        return chexsonsaeutils$exactBytes;
    }

    @Override
    public String chexsonsaeutils$syncedWideAmounts() {
        return wideFrame.completed(chexsonsaeutils$wideRevision);
    }

    @Override
    public void receiveWidePlanChunk(long revision, int index, int count, String data) {
        wideFrame.accept(revision, index, count, data);
    }

    private List<ICraftingCPU> cpus() {
        IGrid grid = grid();
        List<ICraftingCPU> cpus = new ArrayList<>();
        if (grid != null) {
            for (ICraftingCPU cpu : grid.getCraftingService().getCpus()) {
                if (!cpu.isBusy() && (result == null || cpu.getAvailableStorage() >= result.bytes())) cpus.add(cpu);
            }
        }
        return cpus;
    }

    private void refreshCpu() {
        List<ICraftingCPU> cpus = cpus();
        if (selectedCpu >= cpus.size()) selectedCpu = -1;
        ICraftingCPU cpu = selectedCpu < 0 ? null : cpus.get(selectedCpu);
        noCPU = cpus.isEmpty();
        cpuBytesAvail = cpu == null ? 0 : cpu.getAvailableStorage();
        cpuCoProcessors = cpu == null ? 0 : cpu.getCoProcessors();
        cpuName = cpu == null ? null : cpu.getName();
    }

    public void cycleSelectedCPU(boolean forward) {
        if (isClientSide()) {
            sendClientAction("cycleCpu", forward);
            return;
        }
        int count = cpus().size();
        if (count > 0) {
            selectedCpu += forward ? 1 : -1;
            if (selectedCpu < -1) selectedCpu = count - 1;
            if (selectedCpu >= count) selectedCpu = -1;
        }
        refreshCpu();
    }

    public void startJob() {
        if (isClientSide()) {
            sendClientAction("startJob");
            return;
        }
        IGrid grid = grid();
        if (grid == null || result == null || result.simulation()) return;
        List<ICraftingCPU> cpus = cpus();
        ICraftingCPU cpu = selectedCpu < 0 || selectedCpu >= cpus.size() ? null : cpus.get(selectedCpu);
        ICraftingSubmitResult submitted = grid.getCraftingService().submitJob(result, null, cpu, true, getActionSource());
        setAutoStart(false);
        if (submitted.successful()) {
            host.returnToMainMenu(getPlayer(), this);
        } else {
            submitError = new SyncableSubmitResult(submitted);
        }
    }

    public void replan() {
        if (isClientSide()) {
            sendClientAction("replan");
            return;
        }
        if (whatToCraft != null && result != null) planJob(whatToCraft, result.finalOutput().amount(), CalculationStrategy.CRAFT_LESS);
    }

    public void goBack() {
        if (isClientSide()) {
            sendClientAction("back");
            return;
        }
        host.returnToMainMenu(getPlayer(), this);
    }

    /** A submit error as the client shows it. */
    public static class SyncableSubmitResult {
        private final ICraftingSubmitResult result;

        public SyncableSubmitResult(ICraftingSubmitResult result) {
            this.result = result;
        }

        public ICraftingSubmitResult get() {
            return result;
        }
    }
}
